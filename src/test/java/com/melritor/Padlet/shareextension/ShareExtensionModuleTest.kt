/*
 * Drives the share-extension module through the script host. getData rejects before any share
 * intent arrives. After a text SEND, it resolves with the text as one text/plain entry. close
 * finishes the share activity. After a SEND_MULTIPLE of two content streams, getData resolves with
 * file URIs of local copies. The filter keeps getData answers and the unmount line, so out holds
 * exactly four entries in the order the calls were made.
 */
package com.melritor.padlet.shareextension

import host.JsHost
import java.io.File
import java.net.URI
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareExtensionModuleTest {

  @After
  fun stopApp() {
    stopKoin()
  }

  @Test
  fun getDataGivesSharedTextOrStreamCopiesAndRejectsWithoutAType() {
    // Each content line gives the resolver a text body for one URI. Both must be registered before
    // the SEND_MULTIPLE intent that names them is read.
    val out = JsHost.outputOf(
      """{"call":"ShareExtension.getData"}""",
      """{"start":{"action":"android.intent.action.SEND","type":"text/plain","extras":{"android.intent.extra.TEXT":"hello"}}}""",
      """{"call":"ShareExtension.getData"}""",
      """{"call":"ShareExtension.close"}""",
      """{"content":{"uri":"content://org.example.files/doc/1","text":"first"}}""",
      """{"content":{"uri":"content://org.example.files/doc/2","text":"second"}}""",
      """{"start":{"action":"android.intent.action.SEND_MULTIPLE","type":"text/plain","extras":{"android.intent.extra.STREAM":["content://org.example.files/doc/1","content://org.example.files/doc/2"]}}}""",
      """{"call":"ShareExtension.getData"}""",
    ).filter { it.startsWith("""{"call":"ShareExtension.getData"""") || it.contains("unmount") }

    assertEquals("""{"call":"ShareExtension.getData","reject":{"code":"ERR_FAILED_TO_GET_DATA","message":"Failed to get data from the share intent."}}""", out[0])
    assertEquals("""{"call":"ShareExtension.getData","resolve":{"files":[{"type":"text/plain","value":"hello"}]}}""", out[1])
    // close() finishes the share activity, which takes its React root down.
    assertTrue(out[2], out[2].startsWith("""{"js":"AppRegistry.unmountApplicationComponentAtRootTag","""))
    val files = JSONObject(out[3]).getJSONObject("resolve").getJSONArray("files")
    // Each value is a file: URI. java.net.URI plus File turn it into a path, whose text is
    // compared with the served bodies.
    val copies = (0 until files.length()).map { File(URI(files.getJSONObject(it).getString("value"))) }
    assertEquals(listOf("first", "second"), copies.map { it.readText() })
    // The generated names start with the local date and 24-hour time of the copy.
    val now = java.util.Calendar.getInstance()
    // Calendar.MONTH counts from 0, hence the +1; the stamp is year, month, day, an underscore and
    // the hour, zero-padded to 4, 2, 2 and 2 digits.
    val stamp = String.format("%04d%02d%02d_%02d", now[java.util.Calendar.YEAR], now[java.util.Calendar.MONTH] + 1, now[java.util.Calendar.DATE], now[java.util.Calendar.HOUR_OF_DAY])
    // Both copies must carry the stamp and sit directly in a folder named documents.
    assertTrue(copies.toString(), copies.all { it.name.startsWith(stamp) && it.parentFile!!.name == "documents" })
  }
}
