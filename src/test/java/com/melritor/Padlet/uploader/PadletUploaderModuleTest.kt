/*
 * Runs the upload module end to end through the script host against a local upload server that
 * stores received files in store. run() registers a 600,000-byte random file as a document and
 * starts the server with token tok-1 and the given options. It then stores that token if asked and
 * sets the app's server before running the test lines. states() keeps the upload states sent to
 * JavaScript, in order. The tests cover chunked and whole-file uploads, a retried chunk,
 * cancellation, a missing token and the background service.
 */
package com.melritor.padlet.uploader

import host.JsHost
import java.nio.file.Files
import kotlin.random.Random
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PadletUploaderModuleTest {
  private val folder = Files.createTempDirectory("upload").toFile()
  /**
   * Random(7) is seeded, so every run writes the same 600,000 bytes.
   */
  private val movie = folder.resolve("movie.bin").apply { writeBytes(Random(7).nextBytes(600_000)) }
  private val store = folder.resolve("store").apply { mkdirs() }
  private val uploadId = "6f1c2a52-1d5e-4c1e-9d7b-0a1b2c3d4e5f"
  private val uri = "content://org.example.documents/media_picker/documents/movie.bin"
  /**
   * inModule has the module run the upload itself, while inService starts it through the
   * background service; both use the same id and file.
   */
  private val inModule = """{"call":"PadletUploader.startUploadingFile","args":["$uri","$uri",{"uploadId":"$uploadId","fileName":"movie.bin"}]}"""
  private val inService = """{"call":"PadletUploader.startUpload","args":["$uri",{"uploadId":"$uploadId","fileName":"movie.bin"}]}"""

  @After
  fun stopApp() {
    stopKoin()
    folder.deleteRecursively()
  }

  /** What the run prints once the server is started with these settings, and then the lines are run. */
  private fun run(server: String, token: Boolean, vararg lines: String): List<JSONObject> = JsHost.outputOf(
    """{"document":"$movie"}""",
    """{"uploadServer":{"token":"tok-1","store":"$store",$server}}""",
    if (token) """{"call":"RNSecureStorage.setToken","args":["tok-1"]}""" else "",
    """{"call":"PadletAppSupport.setServer","args":[{"rootHostName":"${'$'}UPLOAD_HOST","tenantedDomainSuffix":"padlet.example"}]}""",
    *lines,
  ).map(::JSONObject)

  /**
   * Keeps the second argument of each PadletUploader.emit line, which is the upload state object.
   */
  private fun states(output: List<JSONObject>) =
    output.filter { it.optString("js") == "PadletUploader.emit" }.map { it.getJSONArray("args").getJSONObject(1) }

  /** The states an upload that the module runs itself reports. */
  private fun upload(server: String, token: Boolean = true, vararg after: String) = states(run(server, token, inModule, *after))

  /**
   * An upload counts as finished when it starts with totalBytes 600,000 and ends finished for this
   * uploadId at a URL matching url. The server's stored copy must also equal the source byte for
   * byte.
   */
  private fun assertFinished(states: List<JSONObject>, url: Regex) {
    assertEquals("started", states.first().getString("status"))
    assertEquals(600_000L, states.first().getLong("totalBytes"))
    assertEquals("finished", states.last().getString("status"))
    assertEquals(uploadId, states.last().getString("uploadId"))
    assertEquals(true, url.matches(states.last().getString("targetUrl")))
    assertArrayEquals(movie.readBytes(), store.resolve("movie.bin").readBytes())
  }

  @Test
  fun aResumableUploadSendsItsChunksAndFinishesWithTheStoredFilesUrl() {
    val states = upload(""""resumable":true""")
    assertFinished(states, Regex("https://127.0.0.1:\\d+/files/$uploadId/movie.bin"))
    val progress = states.filter { it.getString("status") == "inProgress" }
    // Three chunks for 600,000 bytes: with equal chunks except the last, the chunk size lies
    // between 200,000 and 299,999.
    assertEquals(3, progress.last().getInt("totalChunks"))
    // distinct() is needed because one chunk may report several inProgress states.
    assertEquals(listOf(0, 1, 2), progress.map { it.getInt("chunkIndex") }.distinct())
    // The last progress state must count every byte: 600,000 of 600,000.
    assertEquals(600_000L, progress.last().getLong("uploadedBytes"))
  }

  @Test
  fun aWholeFileUploadPostsTheFormWhenTheServerOffersNoResumableSession() {
    // With resumable null, the URL carries form in place of the upload id.
    assertFinished(upload(""""resumable":null"""), Regex("https://127.0.0.1:\\d+/files/form/movie.bin"))
  }

  @Test
  fun aChunkAnsweredWithAServerErrorIsSentAgain() {
    // With fail set to 1, the upload must still end finished with a complete stored copy.
    assertFinished(upload(""""resumable":true,"fail":1"""), Regex("https://127.0.0.1:\\d+/files/$uploadId/movie.bin"))
  }

  @Test
  fun aCancelledUploadEndsCancelled() {
    // The server runs with hold set and the cancel call comes after the start. The last state must
    // be canceled and the store must hold no movie.bin.
    val states = upload(""""resumable":true,"hold":1""", true, """{"call":"PadletUploader.cancelUploadingFile","args":["$uploadId"]}""")
    assertEquals("canceled", states.last().getString("status"))
    assertEquals(false, store.resolve("movie.bin").exists())
  }

  @Test
  fun anUploadWithoutAStoredTokenFails() {
    // With token false, run() puts an empty line where setToken would go, so no token is stored.
    val state = upload(""""resumable":true""", token = false).last()
    assertEquals("failed", state.getString("status"))
    // The failure carries its reason under error.message.
    assertEquals("No authentication token found", state.getJSONObject("error").getString("message"))
  }

  @Test
  fun aBackgroundUploadRunsInTheServiceWithNotificationsAndTheServiceStopsWhenIdle() {
    // The notification permission is granted before the service start. The notifications line
    // comes after the upload and prints the notifications posted so far.
    val output = run(""""resumable":true""", true, """{"grant":"android.permission.POST_NOTIFICATIONS"}""", inService, """{"notifications":true}""")
    assertFinished(states(output), Regex("https://127.0.0.1:\\d+/files/$uploadId/movie.bin"))
    val service = output.filter { it.has("service") }.map { it.toString() }
    // Only two service lines are allowed: the start with the START_UPLOAD action and the stop once
    // no upload is left.
    assertEquals(listOf(
      """{"service":"BackgroundUploadService","action":"com.melritor.padlet.START_UPLOAD"}""",
      """{"service":"BackgroundUploadService","stopped":true}""",
    ), service)
    val notification = output.single { it.has("notifications") }.getJSONArray("notifications").getJSONObject(0)
    assertEquals("Upload finished", notification.getString("title"))
    // The notification's text is the finished upload's targetUrl.
    assertEquals(states(output).last().getString("targetUrl"), notification.getString("text"))
  }

  @Test
  fun aCancelledBackgroundUploadEndsCancelledAndStopsTheService() {
    val output = run(""""resumable":true,"hold":1""", true, inService, """{"call":"PadletUploader.cancelUpload","args":["$uploadId"]}""")
    assertEquals("canceled", states(output).last().getString("status"))
    // Even a cancelled upload must end with the service stopped.
    assertEquals("""{"service":"BackgroundUploadService","stopped":true}""", output.last { it.has("service") }.toString())
  }
}
