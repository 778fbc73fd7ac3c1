/*
 * Exercises the native fetch client through the script host against an echo server whose replies
 * describe the request it received. Each test registers note.txt as a document behind a content
 * URI and starts the echo server, then issues fetch or abort calls. fetch() keeps only
 * RCTDeviceEventEmitter.emit lines as (event name, body) pairs. The assertions therefore see
 * RequestSucceeded, RequestFailed, RequestAborted and RequestProgress events in the order they
 * were sent.
 */
package com.melritor.padlet.uploader

import host.JsHost
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeFetchClientTest {
  private val note = Files.createTempDirectory("fetch").resolve("note.txt").toFile().apply { writeText("hello native fetch") }
  /**
   * A file description as the form field passes it; size 18 is the byte length of "hello native
   * fetch".
   */
  private val file = """{"uri":"content://org.example.documents/media_picker/documents/note.txt","name":"note.txt","size":18,"type":"text/plain"}"""

  @After
  fun stopApp() {
    stopKoin()
    note.parentFile!!.deleteRecursively()
  }

  /** The events the fetch client sent JavaScript, as [name, body]. */
  private fun fetch(vararg lines: String): List<Pair<String, JSONObject>> =
    JsHost.outputOf("""{"document":"$note"}""", """{"server":"echo"}""", *lines)
      .map(::JSONObject).filter { it.optString("js") == "RCTDeviceEventEmitter.emit" }
      .map { it.getJSONArray("args").let { args -> args.getString(0) to args.getJSONObject(1) } }

  /**
   * Fails unless the event is RequestSucceeded, then returns what the echo server reported under
   * payload.data.
   */
  private fun received(event: Pair<String, JSONObject>): JSONObject {
    assertEquals("RequestSucceeded", event.first)
    return event.second.getJSONObject("payload").getJSONObject("data")
  }

  @Test
  fun aGetSucceedsWithStatusHeadersAndTheJsonReplyParsed() {
    // ${'$'} puts a literal dollar sign into the raw string, so the script gets $SERVER rather
    // than a Kotlin template. .single() also asserts that only one event is sent when progress is
    // not observed.
    val (name, body) = fetch("""{"call":"PLNativeFetchClient.fetch","args":["${'$'}SERVER/walls?page=2",{"requestId":"r1","observeProgress":false}]}""").single()
    assertEquals("RequestSucceeded", name)
    assertEquals("r1", body.getString("requestId"))
    val payload = body.getJSONObject("payload")
    assertEquals(200, payload.getInt("status"))
    // The headers sit one level down, under headers.headers.
    assertEquals("application/json; charset=utf-8", payload.getJSONObject("headers").getJSONObject("headers").getString("Content-Type"))
    // org.json's toString escapes slashes as \/, so they are put back before comparing. The echo
    // reports a GET of the path with its query and an empty body of length 0.
    assertEquals("""{"length":0,"path":"/walls?page=2","method":"GET","body":""}""", payload.getJSONObject("data").toString().replace("\\/", "/"))
  }

  @Test
  fun aStringBodyIsSentAsPlainTextAndATextReplyStaysAString() {
    val event = fetch("""{"call":"PLNativeFetchClient.fetch","args":["${'$'}SERVER/text",{"requestId":"r2","method":"POST","body":"hi there","observeProgress":false}]}""").single()
    assertEquals("RequestSucceeded", event.first)
    // Here data is a string, the text reply kept as is, so it is parsed on its own to read the
    // echo.
    val echo = JSONObject(event.second.getJSONObject("payload").getString("data"))
    assertEquals("text/plain; charset=utf-8", echo.getString("type"))
    assertEquals("hi there", echo.getString("body"))
  }

  @Test
  fun aBlobBodySendsExactlyItsByteRangeChunkAfterChunk() {
    // Builds a blob body that names a byte range of note.txt by start byte and length.
    val blob = { start: Int, length: Int ->
      """{"nativeType":"blob","uri":"content://org.example.documents/media_picker/documents/note.txt","startByte":$start,"length":$length}"""
    }
    val events = fetch(
      """{"call":"PLNativeFetchClient.fetch","args":["${'$'}SERVER/chunk",{"requestId":"c1","method":"PUT","body":${blob(0, 6)},"observeProgress":false}]}""",
      """{"call":"PLNativeFetchClient.fetch","args":["${'$'}SERVER/chunk",{"requestId":"c2","method":"PUT","body":${blob(6, 6)},"observeProgress":false}]}""",
      // A retry of the first chunk, after the file has been read past it.
      """{"call":"PLNativeFetchClient.fetch","args":["${'$'}SERVER/chunk",{"requestId":"c3","method":"PUT","body":${blob(0, 6)},"observeProgress":false}]}""",
    )
    // Bytes 0–5 are "hello " and bytes 6–11 are "native". The third request rereads bytes 0–5
    // after 6–11 were read and must get the same bytes.
    assertEquals(listOf("hello ", "native", "hello "), events.map { received(it).getString("body") })
    // The blob is sent with the file's type, text/plain, without a charset.
    assertEquals("text/plain", received(events[0]).getString("type"))
  }

  @Test
  fun aFormWithAFileIsPostedWithProgressReported() {
    val events = fetch(
      """{"call":"PLNativeFetchClient.fetch","args":["${'$'}SERVER/upload",{"requestId":"f1","method":"PUT","body":{"nativeType":"formData","formData":[["title",{"type":"string","value":"Note"}],["file",{"type":"file","file":$file,"fileName":"mine.txt"}]]},"observeProgress":true}]}""",
    )
    val echo = received(events.first())
    // The call asked for PUT, but the echo records POST for this form body.
    assertEquals("POST", echo.getString("method"))
    val form = echo.getString("body")
    // Each multipart part carries its Content-Length: "Note" is 4 bytes and the file is 18.
    assertTrue(form, form.contains("name=\"title\"\r\nContent-Length: 4\r\n\r\nNote\r\n"))
    // The file part uses the given fileName, mine.txt, rather than the description's name, and
    // takes its Content-Type from the description.
    assertTrue(form, form.contains("name=\"file\"; filename=\"mine.txt\"\r\nContent-Type: text/plain\r\nContent-Length: 18\r\n\r\nhello native fetch\r\n"))
    // events.first() is the success, so the progress event with progress 1 comes after it, as the
    // last event.
    assertEquals("RequestProgress" to """{"payload":{"progress":1},"requestId":"f1"}""", events.last().let { it.first to it.second.toString() })
  }

  @Test
  fun aRefusedConnectionFailsTheRequest() {
    // Nothing in the test listens on this loopback port. errorCode carries the class name of the
    // connection exception.
    val (name, body) = fetch("""{"call":"PLNativeFetchClient.fetch","args":["http://127.0.0.1:9/",{"requestId":"r5","observeProgress":false}]}""").single()
    assertEquals("RequestFailed", name)
    assertEquals("java.net.ConnectException", body.getJSONObject("payload").getString("errorCode"))
  }

  @Test
  fun anAbortedRequestIsCancelled() {
    val events = fetch(
      """{"call":"PLNativeFetchClient.fetch","args":["${'$'}SERVER/slow",{"requestId":"s1","observeProgress":false}]}""",
      """{"call":"PLNativeFetchClient.abort","args":["s1"]}""",
    )
    // The slow request is still open when abort arrives. The first event must be RequestAborted
    // with only the request id.
    assertEquals("RequestAborted" to """{"requestId":"s1"}""", events.first().let { it.first to it.second.toString() })
  }
}
