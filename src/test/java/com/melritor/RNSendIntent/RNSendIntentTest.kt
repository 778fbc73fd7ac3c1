/*
 * Runs the send-intent module's calls through JsHost and checks the activities they start, as
 * shown in the "started" output lines. Each test installs fake activities so that its intents
 * resolve. It then asserts on one of these: the chooser built for plain text, the URL and
 * downloads views, images shared from a data URI and from an HTTP download, or local files exposed
 * through the app's FileProvider. Native graphics mode lets bitmaps really compress and decode.
 */
package com.melritor.RNSendIntent

import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.sun.net.httpserver.HttpServer
import host.JsHost
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RNSendIntentTest {

  /**
   * A getter, so each use reads the current test's application.
   */
  private val context get() = RuntimeEnvironment.getApplication()

  @After
  fun stopApp() {
    stopKoin()
  }

  @Test
  fun sendOffersACopyEntryThatPutsTheTextOnTheClipboard() {
    // The explicit SEND intent that the chooser should offer first. ${'$'} puts a literal dollar
    // sign into the raw string for the nested activity's name.
    val copy = """{"action":"android.intent.action.SEND","component":"com.melritor.Padlet/com.melritor.RNSendIntent.RNSendIntent${'$'}ShareToClipboardActivity","package":"com.melritor.Padlet","type":"text/plain","extras":{"android.intent.extra.TEXT":"Hello"}}"""
    // Installing a chooser activity lets the CHOOSER intent resolve. The last command replays the
    // copy intent as if the user had picked it.
    val out = JsHost.outputOf(
      """{"installActivity":{"component":"android/.Chooser","action":"android.intent.action.CHOOSER","categories":["android.intent.category.DEFAULT"]}}""",
      """{"call":"SendIntentAndroid.send","args":["Hello","Share via","Subject"]}""",
      // The user picks "Copy To Clipboard" in the chooser.
      """{"start":$copy}""",
    )
    // The single started record is the chooser; its extras carry the title and the initial
    // intents.
    val chooser = JSONObject(out.single { it.startsWith("""{"started"""") }).getJSONObject("started").getJSONObject("extras")
    assertEquals("Share via", chooser.getString("android.intent.extra.TITLE"))
    // org.json escapes slashes as \/ in toString, so they are turned back before comparing with
    // the raw string.
    assertEquals(copy, chooser.getJSONArray("android.intent.extra.INITIAL_INTENTS").getJSONObject(0).toString().replace("\\/", "/"))
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    // Starting the copy activity is what puts the shared text on the clipboard.
    assertEquals("Hello", clipboard.primaryClip!!.getItemAt(0).text)
  }

  @Test
  fun urlsAndDownloadsOpenInTheAppsThatHandleThem() {
    // drop(2) skips the first two output lines, which come before the first call's record. With
    // false, the external URL opens in the installed browser package. With true, the call returns
    // but starts nothing, because no activity of the package it targets is installed. The internal
    // URL and downloads views name no package.
    assertEquals(
      listOf(
        """{"call":"SendIntentAndroid.forceOpenExternalURL","return":null}""",
        """{"started":{"action":"android.intent.action.VIEW","package":"com.android.chrome","data":"https://padlet.test/a"}}""",
        // Amazon's browser is not installed.
        """{"call":"SendIntentAndroid.forceOpenExternalURL","return":null}""",
        """{"call":"SendIntentAndroid.forceOpenInternalURL","return":null}""",
        """{"started":{"action":"android.intent.action.VIEW","data":"https://padlet.test/b"}}""",
        """{"call":"SendIntentAndroid.openDownloadsFolder","return":null}""",
        """{"started":{"action":"android.intent.action.VIEW_DOWNLOADS"}}""",
      ),
      JsHost.outputOf(
        """{"installActivity":{"component":"com.android.chrome/.Main","action":"android.intent.action.VIEW","categories":["android.intent.category.DEFAULT"],"schemes":["https"]}}""",
        """{"installActivity":{"component":"com.android.documentsui/.Downloads","action":"android.intent.action.VIEW_DOWNLOADS","categories":["android.intent.category.DEFAULT"]}}""",
        """{"call":"SendIntentAndroid.forceOpenExternalURL","args":["https://padlet.test/a",false]}""",
        """{"call":"SendIntentAndroid.forceOpenExternalURL","args":["https://padlet.test/a",true]}""",
        """{"call":"SendIntentAndroid.forceOpenInternalURL","args":["https://padlet.test/b"]}""",
        """{"call":"SendIntentAndroid.openDownloadsFolder"}""",
      ).drop(2),
    )
  }

  @Test
  fun imagesFromBase64AndFromTheWebAreShared() {
    // A real 4x3 PNG, so the shared copy can later be decoded and its size checked.
    val png = ByteArrayOutputStream().also {
      Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
    val headers = ArrayList<String?>()
    // Port 0 takes a free port. The handler records each request's Authorization header and serves
    // the PNG.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      createContext("/board.png") { exchange ->
        headers.add(exchange.requestHeaders.getFirst("Authorization"))
        exchange.sendResponseHeaders(200, png.size.toLong())
        exchange.responseBody.use { it.write(png) }
      }
      start()
    }
    // The server is stopped in finally even if a call throws.
    val out = try {
      JsHost.outputOf(
        """{"call":"SendIntentAndroid.sendImageWithBase64","args":["data:image/png;base64,${Base64.getEncoder().encodeToString(png)}","Board"]}""",
        """{"call":"SendIntentAndroid.sendImageWithUri","args":["http://127.0.0.1:${server.address.port}/board.png",{"Authorization":"Bearer t"},"Board"]}""",
      )
    } finally {
      server.stop(0)
    }
    val streams = out.filter { it.startsWith("""{"started"""") }.map {
      JSONObject(it).getJSONObject("started").getJSONObject("extras").getString("android.intent.extra.STREAM")
    }
    // Exactly one request reached the server, and it carried the header passed in the call's
    // headers map.
    assertEquals(listOf("Bearer t"), headers)
    // The base64 image is shared through a media store row, expected here as id 1.
    assertEquals("content://media/external/images/media/1", streams[0])
    // The downloaded image is shared through the app's FileProvider, readable by the receiving app.
    assertEquals("content://com.melritor.Padlet.provider/pictures", streams[1].substringBeforeLast('/'))
    // Reading through the content resolver shows the provider serves the whole image: it decodes
    // back to the 4x3 size that was written.
    val shared = context.contentResolver.openInputStream(Uri.parse(streams[1])).use { BitmapFactory.decodeStream(it) }
    assertEquals(4 to 3, shared.width to shared.height)
    // getLatestDialog needs a dialog to have been shown during the calls, and that dialog must be
    // dismissed once they finish.
    assertFalse(ShadowDialog.getLatestDialog().isShowing)
  }

  @Test
  fun localFilesAreSharedThroughTheFileProviderOnlyFromTheAppsFolders() {
    // The files sit in the cache and files folders, which the provider maps to its cache and files
    // paths. mkdirs is needed before writing into export.
    val image = File(context.cacheDir, "board.png").apply { writeText("png") }
    val pdf = File(context.filesDir, "export/board.pdf").apply { parentFile!!.mkdirs(); writeText("pdf") }
    // The path outside those folders yields only the call's return line, with no started record.
    assertEquals(
      listOf(
        """{"call":"SendIntentAndroid.sendImageWithLocalPath","return":null}""",
        """{"started":{"action":"android.intent.action.SEND","type":"image/*","extras":{"android.intent.extra.STREAM":"content://com.melritor.Padlet.provider/cache/board.png","android.intent.extra.TITLE":"Board"}}}""",
        """{"call":"SendIntentAndroid.sendPdfWithLocalPath","return":null}""",
        """{"started":{"action":"android.intent.action.SEND","type":"application/pdf","extras":{"android.intent.extra.STREAM":"content://com.melritor.Padlet.provider/files/export/board.pdf","android.intent.extra.TITLE":"Board"}}}""",
        // A path outside the provider's folders shares nothing.
        """{"call":"SendIntentAndroid.sendPdfWithLocalPath","return":null}""",
      ),
      JsHost.outputOf(
        """{"call":"SendIntentAndroid.sendImageWithLocalPath","args":["${image.path}","Board"]}""",
        """{"call":"SendIntentAndroid.sendPdfWithLocalPath","args":["${pdf.path}","Board"]}""",
        """{"call":"SendIntentAndroid.sendPdfWithLocalPath","args":["/tmp/board.pdf","Board"]}""",
      ),
    )
  }
}
