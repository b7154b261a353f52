/*
 * Checks the update check end to end. Each test signs a fresh record with a test RSA key and
 * serves it and the APK through Office. It then runs Updater with an inspector that returns fixed
 * APK facts. One accepted case and one refusal per altered field name each check's outcome.
 */
package com.pelnenix.player.core

import com.pelnenix.player.android.HostTest
import java.io.File
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.Office

class UpdaterTest : HostTest() {
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    private val signer = "ab".repeat(32)
    private val apk = "an update for the TV".toByteArray()
    /**
     * The facts the inspector returns; a test may swap them before calling check.
     */
    private var facts = ApkInspector.Facts("com.pelnenix.player", 140, listOf(signer))

    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    private fun record(
        apkUrl: String = "vc140.apk", pkg: String = "com.pelnenix.player", size: Long = apk.size.toLong(),
        sha256: String = sha(apk), recordSigner: String = signer, key: PrivateKey = keys.private,
    ): ByteArray {
        val payload = JSONObject().put("package", pkg).put("version_code", 140).put("version_name", "1.1.0")
            .put("apk", apkUrl).put("sha256", sha256).put("size", size).put("signer_sha256", recordSigner)
            .toString().toByteArray()
        val sig = Signature.getInstance("SHA256withRSA").apply {
            // The signature covers the bytes of SIGNING_CONTEXT followed by the payload bytes.
            initSign(key); update(UpdateContract.SIGNING_CONTEXT.toByteArray()); update(payload)
        }.sign()
        return JSONObject().put("format", UpdateContract.FORMAT).put("payload", Base64.getEncoder().encodeToString(payload))
            .put("sig", Base64.getEncoder().encodeToString(sig)).toString().toByteArray()
    }

    private fun check(record: ByteArray?): Updater.Outcome {
        Office.updateRecord = record
        // The relative apk name vc140.apk is served at tv/vc140.apk.
        Office.updateFiles["tv/vc140.apk"] = apk
        // The update folder is emptied first, so no APK from an earlier test is reused.
        val dir = File(app.filesDir, "update").apply { deleteRecursively() }
        // 133 is the installed version code, and keys.public and signer are what the record must
        // match.
        return Updater("https://office.streamhub.example", keys.public, signer, "com.pelnenix.player", 133, dir,
            object : ApkInspector { override fun inspect(apk: File) = facts }).check()
    }

    @Test fun goodRecordAndApkAreReady() {
        val ready = check(record()) as Updater.Outcome.Ready
        assertEquals(140, ready.record.versionCode)
        assertEquals(String(apk), ready.apk.readText())
        assertEquals("vc140.apk", ready.apk.name)
    }

    @Test fun refusals() {
        val other = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        assertEquals(Updater.Outcome.None("no_record"), check(null))
        assertEquals(Updater.Outcome.Refused("record_signature"), check(record(key = other.private)))
        assertEquals(Updater.Outcome.Refused("record_signer"), check(record(recordSigner = "cd".repeat(32))))
        assertEquals(Updater.Outcome.Refused("record_package"), check(record(pkg = "com.example.other")))
        // An absolute APK URL on another host is refused, though its hashes are valid.
        assertEquals(Updater.Outcome.Refused("apk_off_host"), check(record(apkUrl = "https://mirror.example/vc140.apk")))
        assertEquals(Updater.Outcome.Refused("apk_size"), check(record(size = 3)))
        assertEquals(Updater.Outcome.Refused("apk_sha256"), check(record(sha256 = "0".repeat(64))))
        // An APK carrying a second signer besides the expected one is refused.
        facts = facts.copy(signerSha256 = listOf(signer, "cd".repeat(32)))
        assertEquals(Updater.Outcome.Refused("apk_signer"), check(record()))
    }
}
