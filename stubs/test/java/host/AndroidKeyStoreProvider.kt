/*
 * Stand-in for the device's key store (the "AndroidKeyStore" JCA provider), which lives in Android's
 * keystore daemon and does not exist under Robolectric. Registered by JsHost (./run and the tests).
 * It generates software keys for the specs the app passes (AES from a KeyGenParameterSpec, RSA from
 * a KeyPairGeneratorSpec) and keeps them under their aliases for the life of the process; an RSA
 * pair is kept with a certificate that carries only its public key.
 */
package host

import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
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

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Software keys under aliases") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyGenerator.AES", AesGenerator::class.java.name)
    put("KeyPairGenerator.RSA", RsaGenerator::class.java.name)
  }

  class Store : KeyStoreSpi() {
    override fun engineGetEntry(alias: String, protection: KeyStore.ProtectionParameter?): KeyStore.Entry? = entries[alias]
    override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val entry = entries[alias]) {
      is KeyStore.SecretKeyEntry -> entry.secretKey
      is KeyStore.PrivateKeyEntry -> entry.privateKey
      else -> null
    }
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
      (entries[alias] as? KeyStore.PrivateKeyEntry)?.certificateChain
    override fun engineGetCertificate(alias: String): Certificate? = engineGetCertificateChain(alias)?.first()
    /**
     * Gives the time of the call, unlike Android's key store, which gives the time the entry was
     * made.
     */
    override fun engineGetCreationDate(alias: String): Date? = if (entries.containsKey(alias)) Date() else null
    /**
     * Importing is refused here, though Android's key store can import keys given with a
     * KeyProtection.
     */
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException("Keys are made by the key store's generators")
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException("Keys are made by the key store's generators")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
      throw UnsupportedOperationException("Keys are made by the key store's generators")
    override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
    override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
    override fun engineSize() = entries.size
    override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
  }

  class AesGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("A KeyGenParameterSpec is needed")
    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
      random?.let { this.random = it }
    }
    override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
    override fun engineGenerateKey(): SecretKey {
      val spec = checkNotNull(spec) { "Not initialized" }
      val bytes = ByteArray((if (spec.keySize > 0) spec.keySize else 256) / 8).also(random::nextBytes)
      // The key's bytes can be read through getEncoded and its spec's purposes are not enforced,
      // whereas Android's key store keys give null there and only serve their purposes.
      return SecretKeySpec(bytes, "AES").also { entries[spec.keystoreAlias] = KeyStore.SecretKeyEntry(it) }
    }
  }

  class RsaGenerator : KeyPairGeneratorSpi() {
    private var spec: KeyPairGeneratorSpec? = null

    override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("A KeyPairGeneratorSpec is needed")
    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
      // A KeyGenParameterSpec fails this cast, though Android's key store also accepts one for
      // RSA.
      spec = params as KeyPairGeneratorSpec
    }
    override fun generateKeyPair(): KeyPair {
      val spec = checkNotNull(spec) { "Not initialized" }
      val pair = KeyPairGenerator.getInstance("RSA", "SunRsaSign").apply { initialize(if (spec.keySize > 0) spec.keySize else 2048) }.generateKeyPair()
      entries[spec.keystoreAlias] = KeyStore.PrivateKeyEntry(pair.private, arrayOf(PublicKeyCertificate(pair.public)))
      return pair
    }
  }

  private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
    override fun getEncoded(): ByteArray = key.encoded
    /**
     * Verifying passes for any key, unlike the self-signed certificate that Android's key store
     * makes.
     */
    override fun verify(key: PublicKey) {}
    override fun verify(key: PublicKey, sigProvider: String) {}
    override fun toString() = "Certificate of ${key.algorithm} key"
    override fun getPublicKey() = key
  }

  companion object {
    private val entries = ConcurrentHashMap<String, KeyStore.Entry>()

    /** Adds the provider, in place of one that another Robolectric sandbox added. */
    fun install() {
      if (Security.getProvider("AndroidKeyStore")?.javaClass == AndroidKeyStoreProvider::class.java) return
      Security.removeProvider("AndroidKeyStore")
      Security.addProvider(AndroidKeyStoreProvider())
    }
  }
}
