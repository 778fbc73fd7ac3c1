/*
 * Checks the secure-storage module's token calls, made through JsHost, against the "secureStorage"
 * shared preferences. A token is written encrypted, with its algorithm tagged under
 * "token:__algo", then read back, then cleared along with its tag. Tokens left by older writes are
 * still read: one tagged as RSA, and one untagged AES-GCM token under a fixed IV. Reading the RSA
 * one rewrites it tagged "aesgcm".
 */
package com.melritor.RNSecureStorage

import android.content.Context
import android.util.Base64
import com.melritor.padlet.securestore.encryption.RsaEcbAlgorithm
import host.AndroidKeyStoreProvider
import host.JsHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

@RunWith(RobolectricTestRunner::class)
class PadletSecureStorageTest {

  private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("secureStorage", Context.MODE_PRIVATE)

  @After
  fun stopApp() {
    stopKoin()
  }

  @Test
  fun tokenIsStoredEncryptedReadAndCleared() {
    val output = JsHost.outputOf(
      """{"call":"RNSecureStorage.setToken","args":["tok-1"]}""",
      """{"call":"RNSecureStorage.getToken","args":[]}""",
    )
    assertEquals(
      listOf("""{"call":"RNSecureStorage.setToken","resolve":"tok-1"}""", """{"call":"RNSecureStorage.getToken","resolve":"tok-1"}"""),
      output,
    )
    assertEquals("aesgcm", prefs.getString("token:__algo", null))
    // No stored value, neither the ciphertext nor the tag, may contain the plaintext token.
    assertFalse(prefs.all.values.any { it.toString().contains("tok-1") })

    assertEquals(
      listOf("""{"call":"RNSecureStorage.clearToken","resolve":null}""", """{"call":"RNSecureStorage.getToken","resolve":null}"""),
      JsHost.outputOf("""{"call":"RNSecureStorage.clearToken","args":[]}""", """{"call":"RNSecureStorage.getToken","args":[]}"""),
    )
    // Clearing removes both the token and its tag, so the preferences file ends up empty and
    // getToken resolves null.
    assertEquals(emptyMap<String, Any>(), prefs.all)
  }

  @Test
  fun tokensWrittenTheOldWaysAreReadAndRewritten() {
    // RSA, tagged with its name: read, then rewritten with the default.
    val context = RuntimeEnvironment.getApplication()
    // Installs the AndroidKeyStore provider that RsaEcbAlgorithm and the KeyStore lookup below
    // rely on.
    AndroidKeyStoreProvider.install()
    prefs.edit().putString("token", RsaEcbAlgorithm(context).encrypt("old-rsa")).putString("token:__algo", "rsaecb").commit()
    assertEquals(listOf("""{"call":"RNSecureStorage.getToken","resolve":"old-rsa"}"""), JsHost.outputOf("""{"call":"RNSecureStorage.getToken","args":[]}"""))
    assertEquals("aesgcm", prefs.getString("token:__algo", null))

    // AES-GCM under the old fixed IV, untagged: decrypted through the fallback.
    val key = (KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getEntry("PadletAesGcmKey", null) as KeyStore.SecretKeyEntry).secretKey
    // The 24 hex digits parse pairwise into a 12-byte IV; the cipher below pairs it with a 128-bit
    // tag.
    val fixedIv = "9A90D3E973975C3DB20B52F4".chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    val oldGcm = Cipher.getInstance("AES/GCM/NoPadding").run { init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, fixedIv)); doFinal("old-gcm".toByteArray()) }
    // Removing the tag leaves an untagged token, which getToken must decrypt through its fallback.
    prefs.edit().putString("token", Base64.encodeToString(oldGcm, Base64.DEFAULT)).remove("token:__algo").commit()
    assertEquals(listOf("""{"call":"RNSecureStorage.getToken","resolve":"old-gcm"}"""), JsHost.outputOf("""{"call":"RNSecureStorage.getToken","args":[]}"""))
  }
}
