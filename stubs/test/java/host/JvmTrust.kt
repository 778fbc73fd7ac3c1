/*
 * Host-side setting for the TLS stand-ins (WallsServer, UploadServer): the JVM's default trust
 * store becomes one that holds the stand-in's certificate.
 */
package host

import java.io.File
import java.security.KeyStore
import okhttp3.tls.HeldCertificate

object JvmTrust {
  /** The system properties that trust depends on, for a server to restore when it closes. */
  val PROPERTIES = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStoreType", "javax.net.ssl.trustStorePassword")

  private const val PASSWORD = "stand-in"

  fun trust(certificate: HeldCertificate) {
    val trust = File.createTempFile("trust", ".p12").apply { deleteOnExit() }
    KeyStore.getInstance("PKCS12").apply {
      load(null, null)
      setCertificateEntry("server", certificate.certificate)
      trust.outputStream().use { store(it, PASSWORD.toCharArray()) }
    }
    System.setProperty("javax.net.ssl.trustStore", trust.path)
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
  }

  /** Puts the system properties back as they were saved. */
  fun restore(saved: Map<String, String?>) =
    saved.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
}
