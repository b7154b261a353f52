/*
 * Keeps the provisioning record encrypted in a single file, and decrypts it once into an in-memory
 * cache that save() and clear() keep in step. Both directions get the same Keystore AES key from
 * aesKey(), which creates the key on first use. Separately, it reads household tokens left in
 * older preference stores and files, and holds an EC signing key whose public half is exported as
 * base64. deleteKeys() removes both keys, and readBack() reports which pieces exist. Deleting the
 * AES key leaves an existing file undecryptable, so once nothing is cached, load() returns null
 * for it.
 */
package com.pelnenix.player.android

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.pelnenix.player.core.Provisioning
import java.io.File
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.spec.ECGenParameterSpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * Provisioning encrypted at rest with AES-256-GCM; the key lives in the Android Keystore.
 *
 * Storage: a file holding the 12-byte IV followed by the ciphertext, written via a temp
 * file, fsync and rename so that an interrupted write does not replace the existing copy.
 */
class SecureStore(
    private val context: Context,
    private val file: File
) {

    /**
     * Volatile so the latest value is visible across threads; all reads and writes happen in
     * synchronized methods.
     */
    @Volatile
    private var cached: Provisioning? = null

    @Synchronized
    fun load(): Provisioning? {
        // After the first successful load or any save, the file is not read again until clear()
        // empties the cache.
        cached?.let { return it }
        if (!file.exists()) return null
        // Any failure yields null and caches nothing. This covers a file shorter than 12 bytes, a
        // regenerated key, a failed GCM tag check, and malformed JSON.
        return runCatching {
            val bytes = file.readBytes()
            // The layout matches save(): the IV the cipher generated, then the ciphertext with its
            // 128-bit tag appended.
            val iv = bytes.copyOfRange(0, 12)
            val body = bytes.copyOfRange(12, bytes.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, aesKey(), GCMParameterSpec(128, iv))
            Provisioning.fromJson(JSONObject(String(cipher.doFinal(body))))
        }.getOrNull()?.also { cached = it }
    }

    @Synchronized
    fun save(p: Provisioning) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher generates a fresh one for each save; it is read back
        // afterwards from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, aesKey())
        val body = cipher.doFinal(p.toJson().toString().toByteArray())
        file.parentFile?.mkdirs()
        // The temp file sits in the same directory, so the rename stays within one filesystem.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.outputStream().use { out ->
            out.write(cipher.iv)
            out.write(body)
            // Syncing before close makes the bytes reach storage before the rename exposes them.
            out.fd.sync()
        }
        // If the rename fails, the exception propagates, the old file stays in place and the cache
        // keeps its previous value.
        if (!tmp.renameTo(file)) throw IllegalStateException("store: rename failed")
        cached = p
    }

    /** Looks for a household token left by older storage: encrypted prefs, plain prefs,
     *  several preference keys and finally plain-text files; the first non-blank wins. */
    @Synchronized
    fun legacyHouseholdToken(): String? {
        // Each source is wrapped in runCatching, so an unreadable or corrupt store falls through
        // to the next one.
        runCatching {
            val master = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            val prefs = EncryptedSharedPreferences.create(
                context, "ztv_mgmt_secure", master,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
            // Values are trimmed, and an empty result counts as absent.
            prefs.getString("token", null)?.trim()?.takeIf { it.isNotEmpty() }
        }.getOrNull()?.let { return it }
        runCatching {
            val sp = context.getSharedPreferences("ztv_mgmt", Context.MODE_PRIVATE)
            sp.getString("token", null)?.trim()?.takeIf { it.isNotEmpty() }
        }.getOrNull()?.let { return it }
        // Older plain preference keys.
        val sp = context.getSharedPreferences("clean_app1", Context.MODE_PRIVATE)
        val keys = listOf(
            "household_token",
            "household_token_v1",
            "household",
            "clean_household_token",
            "tvrelay.household"
        )
        // Keys are tried in list order. runCatching also covers a key stored under another type,
        // which makes getString throw ClassCastException.
        for (key in keys) {
            runCatching { sp.getString(key, null) }.getOrNull()?.trim()
                ?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        // Plain-text token files next to the provisioning file.
        for (base in listOf("household_token", "household", "clean_household_token")) {
            // The files are looked up in the provisioning file's own directory.
            val legacy = File(file.parentFile, "$base.txt")
            if (legacy.exists()) {
                runCatching { legacy.readText().trim() }.getOrNull()?.takeIf { it.isNotEmpty() }
                    ?.let { return it }
            }
        }
        return null
    }

    @Synchronized
    fun clear() {
        // This also removes a temp file left by an interrupted save. The Keystore keys remain, so
        // a later save reuses the same AES key.
        file.delete()
        File(file.parentFile, "${file.name}.tmp").delete()
        cached = null
    }

    /** Deletes the provisioning and device keys from the Keystore. */
    @Synchronized
    fun deleteKeys() {
        // Missing aliases are skipped, so repeated calls do not throw for absent entries.
        val ks = keystore()
        for (a in listOf(AES_ALIAS, DEVICE_KEY_ALIAS))
            if (ks.containsAlias(a)) ks.deleteEntry(a)
    }

    /** Reports whether the provisioning file and both Keystore keys exist. */
    fun readBack(): Map<String, Boolean> {
        // Only checks for existence; unlike aesKey() or devicePublicKeyB64(), it never creates a
        // key.
        val ks = keystore()
        return mapOf(
            "provisioning_file" to file.exists(),
            "keystore_aes_key" to ks.containsAlias(AES_ALIAS),
            "keystore_device_key" to ks.containsAlias(DEVICE_KEY_ALIAS)
        )
    }

    /**
     * The AndroidKeyStore must be loaded with null before any alias can be queried.
     */
    private fun keystore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * Returns the stored key, or generates one under AES_ALIAS so later calls find it. The GCM
     * block mode and NoPadding must match the AES/GCM/NoPadding transformation that load() and
     * save() use, or cipher init fails.
     */
    private fun aesKey(): SecretKey {
        val ks = keystore()
        (ks.getKey(AES_ALIAS, null) as? SecretKey)?.let { return it }
        val gen = KeyGenerator.getInstance("AES", "AndroidKeyStore")
        gen.init(
            KeyGenParameterSpec.Builder(
                AES_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes("GCM")
                .setEncryptionPaddings("NoPadding")
                .setKeySize(256)
                .build()
        )
        return gen.generateKey()
    }

    /** Device EC P-256 signing key in the Keystore, created on first use.
     *  Returns the base64 encoding of its public key. */
    fun devicePublicKeyB64(): String {
        val ks = keystore()
        // Generating the pair stores the private key and a certificate under the alias, so later
        // calls take the certificate path and return the same public key.
        val pub = ks.getCertificate(DEVICE_KEY_ALIAS)?.publicKey
            ?: run {
                val gen = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
                gen.initialize(
                    KeyGenParameterSpec.Builder(
                        DEVICE_KEY_ALIAS,
                        KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
                    ).setAlgorithmParameterSpec(
                        ECGenParameterSpec("secp256r1")
                    ).setDigests(KeyProperties.DIGEST_SHA256).build()
                )
                gen.generateKeyPair().public
            }
        // encoded is the X.509 form of the public key, and NO_WRAP keeps the base64 on one line.
        return Base64.encodeToString(pub.encoded, Base64.NO_WRAP)
    }

    /**
     * These aliases are shared by aesKey(), devicePublicKeyB64(), deleteKeys() and readBack().
     */
    companion object {
        private const val AES_ALIAS = "clean.provisioning.aes"
        private const val DEVICE_KEY_ALIAS = "clean.device.key"
    }
}
