// Stand-in for the device's Android Keystore: an in-memory "AndroidKeyStore" JCA provider for Robolectric/JVM tests.
package de.evdavio.phone.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/** Offers KeyStore "AndroidKeyStore" (alias -> SecretKey) and KeyGenerator "AES" taking a KeyGenParameterSpec.
 *  Keys are plain SecretKeySpecs, so Cipher "AES/GCM/NoPadding" from the JDK's own provider (SunJCE) uses them. */
class FakeAndroidKeyStore private constructor() : Provider(NAME, "1.0", "in-memory stand-in for AndroidKeyStore") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        /**
         * Returns the stored SecretKeySpec with its raw bytes readable; real AndroidKeyStore keys
         * never expose their key material.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Always reports the current time, not when the key was stored, unlike the real keystore.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as? SecretKey ?: throw UnsupportedOperationException("secret keys only")
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()
        override fun engineInit(random: SecureRandom?) = throw InvalidAlgorithmParameterException("KeyGenParameterSpec needed")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec needed")
            random?.let { this.random = it }
        }
        override fun engineGenerateKey(): SecretKey {
            val s = checkNotNull(spec) { "not initialised" }
            // Uses only the spec's keySize and alias; purposes, block modes and the other limits
            // the real keystore enforces on the key are ignored.
            val bytes = ByteArray((s.keySize.takeIf { it > 0 } ?: 128) / 8).also(random::nextBytes)
            return SecretKeySpec(bytes, "AES").also { keys[s.keystoreAlias] = it }
        }
    }

    /** Robolectric hook, listed in META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin:
     *  runs in each test's sandbox before content providers and Application.onCreate. */
    class Plugin : TestEnvironmentLifecyclePlugin {
        override fun onSetupApplicationState() = install()
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        /**
         * Lives only in memory, is shared by every Store and is emptied by install, whereas real
         * keystore entries persist on the device.
         */
        private val keys: MutableMap<String, SecretKey> = ConcurrentHashMap()

        /** (Re)registers the provider, empty; call before the app's code runs (e.g. first thing in a test Application). */
        @JvmStatic fun install() {
            Security.removeProvider(NAME) // may be one from an earlier Robolectric sandbox (other class loader)
            keys.clear()
            Security.addProvider(FakeAndroidKeyStore()) // last, so KeyGenerator.getInstance("AES") without provider stays SunJCE
        }
    }
}
