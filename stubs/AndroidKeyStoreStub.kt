/*
 * Stand-in for the device's AndroidKeyStore, which the Robolectric host does not have: a JCA
 * provider named "AndroidKeyStore" with a KeyStore held in memory, an AES KeyGenerator and an EC
 * KeyPairGenerator that take KeyGenParameterSpec and store what they make under its alias. Keys
 * are ordinary JCA keys, so the JDK's own ciphers use them. Registered by the tests' host set-up (install).
 */
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStoreSpi
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStub : java.security.Provider("AndroidKeyStore", "1.0", "host stand-in for AndroidKeyStore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
        put("KeyPairGenerator.EC", EcGenerator::class.java.name)
    }

    /** An entry: a secret key, or a private key with the public half in its certificate. */
    private class Entry(val key: Key, val cert: Certificate?)

    /** Carries the public key where the keystore would hold a self-signed certificate. */
    private class PublicKeyCertificate(private val pub: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = pub.encoded
        /**
         * verify accepts any key without checking anything, whereas a real X.509 certificate
         * throws when its signature does not verify.
         */
        override fun verify(key: PublicKey) = Unit
        override fun verify(key: PublicKey, sigProvider: String) = Unit
        override fun toString() = "stand-in certificate for ${pub.algorithm}"
        override fun getPublicKey(): PublicKey = pub
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            entries[alias]?.cert?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.cert
        /**
         * The creation date is the time of the call, not when the entry was made, as
         * AndroidKeyStore gives on a device.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (entries.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = Entry(key, chain?.firstOrNull())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.cert == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs KeyGenParameterSpec")
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: error("not initialised")
            val bytes = ByteArray((if (s.keySize > 0) s.keySize else 256) / 8).also { SecureRandom().nextBytes(it) }
            // The AES key is a SecretKeySpec whose bytes getEncoded returns, whereas
            // AndroidKeyStore keys give null. The spec's purposes and other limits are not
            // applied.
            return SecretKeySpec(bytes, "AES").also { entries[s.keystoreAlias] = Entry(it, null) }
        }
    }

    class EcGenerator : java.security.KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs KeyGenParameterSpec")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun generateKeyPair(): KeyPair {
            val s = spec ?: error("not initialised")
            val gen = KeyPairGenerator.getInstance("EC")
            gen.initialize(s.algorithmParameterSpec ?: java.security.spec.ECGenParameterSpec("secp256r1"))
            return gen.generateKeyPair().also { entries[s.keystoreAlias] = Entry(it.private, PublicKeyCertificate(it.public)) }
        }
    }

    companion object {
        private val entries = java.util.concurrent.ConcurrentHashMap<String, Entry>()

        /** Registers the provider with an empty store, replacing one registered before. */
        fun install() {
            java.security.Security.removeProvider("AndroidKeyStore")
            entries.clear()
            java.security.Security.addProvider(AndroidKeyStoreStub())
        }
    }
}
