package com.pelnenix.player.core

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.PublicKey

/**
 * Checks the signed update record and fetches the APK it names.
 *
 * Three hurdles, in this order:
 *   1. the record must verify against the embedded key
 *      ([UpdateRecords.verify]);
 *   2. the downloaded APK must match the record in size and SHA-256;
 *   3. what the APK says (package, version code, signer) must be exactly
 *      our own package, the record's version code, and our single signer.
 */
class Updater(
    private val officeBase: String,
    /** Key the update record is verified against; null disables the channel. */
    private val fleetKey: PublicKey?,
    /** SHA-256 (hex) of the one signer an update APK must carry. */
    private val fleetSignerSha256: String,
    /** Our own package name. */
    private val ownPackage: String,
    /** Version code of the running APK. */
    private val runningVersionCode: Int,
    /** Where verified APKs live. */
    private val dir: File,
    private val inspector: ApkInspector,
) {
    sealed class Outcome {
        /** Nothing to do. [why] is a reason token. */
        data class None(val why: String) : Outcome()
        /** A check failed; [reason] names which. */
        data class Refused(val reason: String) : Outcome()
        /** Record + APK bytes + own-channel checks passed. */
        data class Ready(val record: UpdateRecord, val apk: File) : Outcome()
    }

    val recordUrl: String
        get() = officeBase.trimEnd('/') + UpdateContract.RECORD_PATH

    /**
     * Blocking; the caller runs it off the main thread. One record
     * download, and at most one APK download per new versionCode — a file
     * already on disk for that versionCode is verified, not re-downloaded.
     *
     * A 404 on the record yields None("no_record").
     */
    fun check(): Outcome {
        // No key, no channel.
        if (fleetKey == null) return Outcome.None("not_fleet_signed")
        if (officeBase.isBlank()) return Outcome.None("no_office")

        val raw = try {
            get(recordUrl, 16_384L, null)
        } catch (e: NotFound) {
            return Outcome.None("no_record")
        } catch (e: IOException) {
            return Outcome.None("unreachable")
        }

        // Parsing is part of verifying: a record that fails to decode is refused.
        val record = try {
            UpdateRecords.verify(raw!!, recordUrl, fleetKey, fleetSignerSha256)
        } catch (e: UpdateRefused) {
            return Outcome.Refused(e.reason)
        } catch (e: Exception) {
            // Any other decoding failure counts as refused, not as nothing to do.
            return Outcome.Refused("record_fields")
        }

        // The channel installs exactly the package it is built into.
        if (record.packageName != ownPackage) return Outcome.Refused("record_package")

        // Equal is not newer: a record pointing at what we run offers nothing.
        if (record.versionCode <= runningVersionCode) {
            // Also clears leftover temp files and older APKs once we run the recorded version.
            prune()
            return Outcome.None("current")
        }

        dir.mkdirs()
        val apk = File(dir, "vc${record.versionCode}.apk")
        // A file already stored for this version code is kept only if its digest still matches the
        // record. Either way it goes through the inspector below.
        if (!apk.exists() || sha256(apk) != record.sha256) {
            // A fixed temp name means an interrupted download never looks like "vcN.apk", so
            // prune() removes it.
            val tmp = File(dir, "download.tmp")
            try {
                get(record.apkUrl, 64L * 1024 * 1024, tmp)
            } catch (e: IOException) {
                tmp.delete()
                return Outcome.None("download_failed")
            }
            // Hurdle #2: size and digest under the signed record.
            if (tmp.length() != record.size) {
                tmp.delete()
                return Outcome.Refused("apk_size")
            }
            if (sha256(tmp) != record.sha256) {
                tmp.delete()
                return Outcome.Refused("apk_sha256")
            }
            // The file gets its version-code name only after passing size and digest, so a named
            // file has at least once matched a signed record.
            if (!tmp.renameTo(apk)) {
                tmp.delete()
                return Outcome.None("disk")
            }
        }

        // Hurdle #3: what the apk IS.
        val ok = inspector.inspect(apk)
        val reject = when {
            ok == null -> "apk_unreadable"
            ok.packageName != ownPackage -> "apk_package"
            ok.versionCode != record.versionCode.toLong() -> "apk_version_code"
            // Exactly one signer is required, so an APK carrying our signer plus another is
            // refused. Hex case is ignored.
            ok.signerSha256.size != 1 ||
                ok.signerSha256[0].lowercase() != fleetSignerSha256.lowercase() -> "apk_signer"
            else -> null
        }
        if (reject != null) {
            // Removing the rejected file means the next check downloads again rather than reusing
            // it.
            apk.delete()
            return Outcome.Refused(reject)
        }
        return Outcome.Ready(record, apk)
    }

    /** Delete every file in [dir] that is not an APK above the running versionCode. */
    fun prune() {
        val names = dir.listFiles() ?: return
        for (f in names) {
            // "vc42.apk" gives 42. "download.tmp", or a number too big for Int, gives null and the
            // file is deleted.
            val vc = Regex("^vc(\\d+)\\.apk$").find(f.name)?.groupValues?.get(1)?.toIntOrNull()
            if (vc == null || vc <= runningVersionCode) f.delete()
        }
    }

    private class NotFound : IOException()

    /**
     * Plain GET without redirects, body size-capped at read time.
     *
     * [to] == null → returns the body bytes; else → streams to the file and
     * returns null. Either way at most [max] bytes; past the cap is an
     * IOException ("too_large").
     */
    private fun get(url: String, max: Long, to: File?): ByteArray? {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 60_000
            useCaches = false
            // A 3xx is not followed; it falls to the non-200 branch and is reported as unreachable
            // or download_failed.
            instanceFollowRedirects = false
        }
        try {
            val code = c.responseCode
            if (code == 404) throw NotFound()
            if (code != 200) throw IOException("http $code")
            return c.inputStream.use { stream ->
                val buf = ByteArray(64 * 1024)
                val out = if (to != null) FileOutputStream(to) else null
                val bytes = if (to == null) ByteArrayOutputStream() else null
                var total = 0L
                try {
                    while (true) {
                        val n = stream.read(buf)
                        if (n < 0) break
                        total += n
                        // The cap is checked before writing, so the chunk that crosses it is never
                        // stored. A body of exactly max bytes is accepted.
                        if (total > max) throw IOException("too_large")
                        out?.write(buf, 0, n)
                        bytes?.write(buf, 0, n)
                    }
                    // The caller renames right after: flush the data to disk first.
                    out?.fd?.sync()
                } finally {
                    // Closed even on "too_large" or a read error; the caller deletes the partial
                    // temp file.
                    out?.close()
                }
                bytes?.toByteArray()
            }
        } finally {
            c.disconnect()
        }
    }

    companion object {
        fun sha256(f: File): String {
            val md = MessageDigest.getInstance("SHA-256")
            f.inputStream().use {
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = it.read(buf)
                    if (n < 0) break
                    md.update(buf, 0, n)
                }
            }
            // Lowercase hex, 64 characters; the record's digest is compared exactly, so it matches
            // only in that form.
            return md.digest().joinToString("") { b -> "%02x".format(b) }
        }
    }
}
