/*
 * Checks a fetched update envelope step by step: JSON parse, format tag, base64 payload and
 * signature, then an RSA-SHA256 signature over the context-prefixed payload. Only after that is
 * the payload parsed and its APK host, signer and hash checked. Each failed check throws
 * UpdateRefused with its own reason code. A payload field missing after the signature passes
 * surfaces as JSONException, and a malformed URL as URISyntaxException, not as UpdateRefused.
 */
package com.pelnenix.player.core

import java.net.URI
import java.net.URISyntaxException
import java.security.PublicKey
import java.security.Signature
import java.util.Base64
import org.json.JSONException
import org.json.JSONObject

// UpdateRecords - verifying the central update record. Pure: RSA signature
// over context-prefixed payload bytes, APK resolution against the record's
// own host. Throws UpdateRefused with a reason code.
object UpdateRecords {

    @Throws(UpdateRefused::class, URISyntaxException::class, JSONException::class)
    fun verify(raw: ByteArray, recordUrl: String, fleetKey: PublicKey, fleetSignerSha256: String): UpdateRecord {
        val env = runCatching { JSONObject(String(raw, Charsets.UTF_8)) }.getOrNull()
            ?: throw UpdateRefused("record_not_json")
        if (env.optString("format") != UpdateContract.FORMAT) throw UpdateRefused("record_format")
        val payload = runCatching { Base64.getDecoder().decode(env.getString("payload")) }.getOrNull()
            ?: throw UpdateRefused("record_payload")
        val sig = runCatching { Base64.getDecoder().decode(env.getString("sig")) }.getOrNull()
            ?: throw UpdateRefused("record_sig")
        // Any exception from the signature engine, such as an unsuitable key, counts as a failed
        // verification instead of propagating.
        val okSig = runCatching {
            Signature.getInstance("SHA256withRSA").apply {
                initVerify(fleetKey)
                update(UpdateContract.SIGNING_CONTEXT.toByteArray())
                update(payload)
            }.verify(sig)
        }.getOrDefault(false)
        if (!okSig) throw UpdateRefused("record_signature")

        val p = runCatching { JSONObject(String(payload, Charsets.UTF_8)) }.getOrNull()
            ?: throw UpdateRefused("record_payload")
        // The APK URL must be on the same host and scheme as the record.
        val apkUrl = URI(recordUrl).resolve(p.getString("apk"))
        if (apkUrl.host == null || !apkUrl.host.equals(URI(recordUrl).host, ignoreCase = true)
            || apkUrl.scheme != URI(recordUrl).scheme) throw UpdateRefused("apk_off_host")

        val record = UpdateRecord(
            packageName = p.getString("package"),
            versionCode = p.getInt("version_code"),
            versionName = p.optString("version_name"),
            apkUrl = apkUrl.toString(),
            sha256 = p.getString("sha256").lowercase(),
            size = p.getLong("size"),
            signerSha256 = p.getString("signer_sha256").lowercase(),
        )
        if (record.signerSha256 != fleetSignerSha256.lowercase()) throw UpdateRefused("record_signer")
        // Requires exactly 64 hex characters; the earlier lowercasing lets uppercase input pass.
        if (!Regex("^[0-9a-f]{64}$").matches(record.sha256)) throw UpdateRefused("record_sha256")
        return record
    }
}
