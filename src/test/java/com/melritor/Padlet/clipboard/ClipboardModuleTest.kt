/*
 * Checks that the clipboard module reads text and an image and reports each change. A set string
 * is read back and flagged as both a URL and a string. A document is then put on the clipboard as
 * a content URI. After that, checkContents flags only an image, getString resolves null, and
 * getImage describes the file under the app's own clipboard file provider. Each change emits
 * ClipboardUpdated with the same flags checkContents returns.
 */
package com.melritor.padlet.clipboard

import host.JsHost
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClipboardModuleTest {

  @After
  fun stopApp() {
    stopKoin()
  }

  @Test
  fun textAndImagesAreReadFromTheClipboardAndEachChangeIsReported() {
    // 158 bytes, the size getImage must report for the image.
    val image = Files.createTempDirectory("clip").resolve("photo.png").toFile().apply { writeBytes(ByteArray(158) { it.toByte() }) }
    // Output lines that answer the document command are dropped, so only the module's lines are
    // compared.
    val output = JsHost.outputOf(
      """{"call":"PLClipboard.setString","args":["https://padlet.com/x"]}""",
      """{"call":"PLClipboard.getString","args":[]}""",
      """{"call":"PLClipboard.checkContents","args":[]}""",
      """{"document":"$image"}""",
      """{"clip":"content://org.example.documents/media_picker/documents/photo.png"}""",
      """{"call":"PLClipboard.checkContents","args":[]}""",
      """{"call":"PLClipboard.getString","args":[]}""",
      """{"call":"PLClipboard.getImage","args":[]}""",
    ).filter { !it.startsWith("""{"document"""") }
    // The ClipboardUpdated event is emitted before setString resolves.
    assertEquals(
      listOf(
        """{"js":"RCTDeviceEventEmitter.emit","args":["ClipboardUpdated",{"hasUrl":true,"hasImage":false,"hasString":true}]}""",
        """{"call":"PLClipboard.setString","resolve":null}""",
        """{"call":"PLClipboard.getString","resolve":"https://padlet.com/x"}""",
        """{"call":"PLClipboard.checkContents","resolve":{"hasUrl":true,"hasImage":false,"hasString":true}}""",
        """{"js":"RCTDeviceEventEmitter.emit","args":["ClipboardUpdated",{"hasUrl":false,"hasImage":true,"hasString":false}]}""",
        """{"call":"PLClipboard.checkContents","resolve":{"hasUrl":false,"hasImage":true,"hasString":false}}""",
        """{"call":"PLClipboard.getString","resolve":null}""",
        """{"call":"PLClipboard.getImage","resolve":{"name":"photo.png","size":158,"type":"image/png","uri":"content://com.melritor.Padlet.ClipboardFileProvider/clipboard/photo.png"}}""",
      ),
      output,
    )
    image.parentFile!!.deleteRecursively()
  }
}
