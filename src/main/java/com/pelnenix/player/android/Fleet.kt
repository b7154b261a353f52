package com.pelnenix.player.android

import android.content.Context
import android.content.pm.PackageManager

import com.pelnenix.player.core.ApkInspector

import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import java.security.PublicKey
import java.security.cert.CertificateFactory

/** Signature pinning and APK signing facts. */
object Fleet {
    private const val PINNED_SHA_HEX =
        "ffb4aee2db5bb07a4c7e254da1f8f4b7fe794761690c613e586a70597ebfe18d"

    private fun sha(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** The public key of our installed signature if it is the pinned one, null otherwise. */
    fun key(ctx: Context): PublicKey? = runCatching {
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        val s = info.signingInfo?.apkContentsSigners ?: return null
        // Exactly one signer is accepted; any other count yields null.
        if (s.size != 1) return null
        val der = s[0].toByteArray()
        // sha() gives lowercase two-digit hex, matching the form of the pinned digest.
        if (sha(der) != PINNED_SHA_HEX) return null
        CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(s[0].toByteArray())).publicKey
    }.getOrNull()

    /** ApkInspector backed by PackageManager signing APIs. */
    class Inspector(private val ctx: Context) : ApkInspector {
        override fun inspect(apk: File): ApkInspector.Facts? = runCatching {
            // Yields null when the archive cannot be parsed or carries no signing info.
            val a = ctx.packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES) ?: return null
            val sigs = a.signingInfo?.apkContentsSigners ?: return null
            // Signer digests use the same hex form as the pin, so they compare directly.
            ApkInspector.Facts(a.packageName, a.longVersionCode, sigs.map { sha(it.toByteArray()) })
        }.getOrNull()
    }
}
