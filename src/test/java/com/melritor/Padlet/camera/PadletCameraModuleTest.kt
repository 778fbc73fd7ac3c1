/*
 * Tests the camera session lifecycle, segmented recording, lens groups, the preview's attribution
 * badge and the joining of video segments. Every test goes through run, which first sets up a 1.5
 * s media file with a video and an audio track and points the camera at it. It also installs two
 * lens groups and creates session s, then appends the test's own lines. Replies are picked out by
 * call name and events by the name in s.emit's first argument.
 */
package com.melritor.padlet.camera

import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import host.JsHost
import java.io.File
import java.nio.file.Files
import kotlin.random.Random
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PadletCameraModuleTest {
  /**
   * Holds the scene and the screenshots, and is removed with its contents after each test.
   */
  private val folder = Files.createTempDirectory("camera").toFile()
  /**
   * Seeded random bytes are the same 4000 bytes on every run, so segments and joined files can be
   * compared with the scene byte for byte.
   */
  private val scene = folder.resolve("scene.mp4").apply { writeBytes(Random(7).nextBytes(4000)) }

  @After
  fun stopApp() {
    stopKoin()
    folder.deleteRecursively()
  }

  /** Runs the lines with a started session `s` whose camera films the scene, a clip of 1.5 s. */
  private fun run(vararg lines: String) = JsHost.outputOf(
    """{"media":{"file":"$scene","duration":1500,"tracks":["video/avc","audio/mp4a-latm"]}}""",
    """{"camera":"$scene"}""",
    """{"lenses":{"g1":[{"id":"l1","name":"Sparkles"},{"id":"l2","name":"Hat"}],"g2":[{"id":"l3","name":"Rain"}]}}""",
    """{"new":"PadletCamera.CameraSession","args":["token-1"],"as":"s"}""",
    *lines,
  ).map(::JSONObject)

  /**
   * Replies to one call name, in the order the calls were sent.
   */
  private fun answers(output: List<JSONObject>, call: String) = output.filter { it.optString("call") == call }

  /**
   * Payloads of the session's events with the given name: the name is s.emit's first argument and
   * the payload its second.
   */
  private fun events(output: List<JSONObject>, name: String) =
    output.filter { it.optString("js") == "s.emit" && it.getJSONArray("args").getString(0) == name }
      .map { it.getJSONArray("args").getJSONObject(1) }

  @Test
  fun aStartedSessionRecordsInSegmentsWithTheirDurationsAndStops() {
    val output = run(
      """{"call":"s.startVideoRecording"}""",
      """{"call":"s.start"}""",
      """{"call":"s.toggleCameraPosition"}""",
      """{"get":"s.isFacingFront"}""",
      """{"call":"s.startVideoRecording"}""",
      """{"call":"s.pauseVideoRecording"}""",
      """{"call":"s.resumeVideoRecording"}""",
      """{"call":"s.stopVideoRecording","args":[false]}""",
      """{"call":"s.stop"}""",
      """{"get":"s.status"}""",
    )
    // startVideoRecording before start fails with an error line naming SessionNotStarted rather
    // than with a reject.
    assertEquals("SessionNotStarted", output.first { it.has("error") }.getString("error"))
    assertEquals(false, output.single { it.optString("get") == "s.isFacingFront" }.getBoolean("value"))
    // The failed early start emits no status; pause and resume each change the recording status,
    // and stopping returns it to idle.
    assertEquals(listOf("recording", "paused", "recording", "idle"),
      events(output, "recordingStatusChange").map { it.getString("status") })
    // Pausing split the recording in two, so stopVideoRecording resolves two segments.
    val segments = answers(output, "s.stopVideoRecording").single().getJSONObject("resolve").getJSONArray("segments")
    assertEquals(2, segments.length())
    for (i in 0 until segments.length()) {
      // Each segment reports the scene's full 1.5 s and its file holds the scene's bytes.
      assertEquals(1.5, segments.getJSONObject(i).getDouble("duration"), 0.0)
      assertArrayEquals(scene.readBytes(), File(Uri.parse(segments.getJSONObject(i).getString("uri")).path!!).readBytes())
    }
    // Only start and stop change the session status; recording and toggling the camera do not.
    assertEquals(listOf("started", "stopped"), events(output, "statusChange").map { it.getString("status") })
    assertEquals("stopped", output.single { it.optString("get") == "s.status" }.getString("value"))
  }

  @Test
  fun aCancelledRecordingResolvesNothingAndKeepsNoSegment() {
    val output = run(
      """{"call":"s.start"}""",
      """{"call":"s.startVideoRecording"}""",
      """{"call":"s.stopVideoRecording","args":[true]}""",
    )
    // Passing true to stopVideoRecording cancels it, and the call resolves null.
    assertTrue(answers(output, "s.stopVideoRecording").single().isNull("resolve"))
    // The last recording status event carries no recordedVideo either.
    assertTrue(events(output, "recordingStatusChange").last().isNull("recordedVideo"))
  }

  @Test
  fun aLoadedGroupReplacesTheLensesOfTheLastAndOnlyItsLensesApply() {
    val output = run(
      """{"call":"s.applyLens","args":["l1",null]}""",
      """{"call":"s.start"}""",
      """{"call":"s.loadLensGroup","args":["g1"]}""",
      """{"call":"s.loadLensGroup","args":["g2"]}""",
      """{"get":"s.loadedLenses"}""",
      """{"call":"s.applyLens","args":["l3",{"mood":"calm","level":3}]}""",
      """{"call":"s.applyLens","args":["l1",null]}""",
    )
    // Each load emits its group's lenses, 2 for g1 and then 1 for g2, so the second load replaces
    // the list instead of adding to it.
    assertEquals(listOf(2, 1), events(output, "loadedLensesChange").map { it.getJSONArray("lenses").length() })
    val loaded = output.single { it.optString("get") == "s.loadedLenses" }.getJSONArray("value")
    assertEquals("l3", loaded.getJSONObject(0).getString("id"))
    // Only g2's lens l3 remains loaded.
    assertEquals(1, loaded.length())
    val applied = answers(output, "s.applyLens")
    // applyLens before start rejects with code SESSION_NOT_STARTED, spelled unlike the
    // SessionNotStarted error that recording reports.
    assertEquals("SESSION_NOT_STARTED", applied.first().getJSONObject("reject").getString("code"))
    // l3 from the loaded group applies with its launch data; l1, whose group was replaced,
    // resolves with success false instead of rejecting.
    assertEquals(listOf(true, false), applied.drop(1).map { it.getJSONObject("resolve").getBoolean("success") })
  }

  @Test
  fun thePreviewShowsTheAttributionInItsCornerOnceALensIsApplied() {
    // Both screenshots show the preview view bound to session s, one before a lens is applied and
    // one after.
    val before = folder.resolve("before.png")
    val after = folder.resolve("after.png")
    run(
      """{"call":"s.start"}""",
      """{"view":"ViewManagerAdapter_PadletCamera","props":{"session":"${'$'}s","borderRadius":24,"snapAttributionAlignment":"bottom-end"},"as":"v"}""",
      """{"screenshot":"$before"}""",
      """{"call":"s.loadLensGroup","args":["g1"]}""",
      """{"call":"s.applyLens","args":["l1",null]}""",
      """{"screenshot":"$after"}""",
    )
    // The badge stands in dark gray in the bottom-end corner.
    val corner = { file: File -> BitmapFactory.decodeFile(file.path).run { getPixel(width - 30, height - 20) } }
    // The pixel 30 px from the right edge and 20 px from the bottom turns dark gray only once a
    // lens is applied.
    assertEquals(Color.DKGRAY, corner(after))
    assertNotEquals(Color.DKGRAY, corner(before))
  }

  @Test
  fun joiningWritesTheSegmentsSamplesInOrderAndReportsProgress() {
    // Copies of the scene are placed in the app cache as segments; each copy's output line names
    // the written file under copied.
    val output = run(
      """{"copy":{"from":"$scene","to":"${'$'}CACHE/a.mp4"}}""",
      """{"copy":{"from":"$scene","to":"${'$'}CACHE/b.mp4"}}""",
      """{"call":"PadletCamera.joinVideoSegments","args":[["file://${'$'}CACHE/a.mp4","file://${'$'}CACHE/b.mp4"],{"id":"j1","isProgressTracked":true}]}""",
      """{"copy":{"from":"$scene","to":"${'$'}CACHE/c.mp4"}}""",
      """{"call":"PadletCamera.joinVideoSegments","args":[["file://${'$'}CACHE/c.mp4"],{}]}""",
    )
    // Replies in call order: the two-segment join first, the lone-segment join second.
    val (twoJoined, oneJoined) = answers(output, "PadletCamera.joinVideoSegments").map { it.getString("resolve") }
    val joined = File(Uri.parse(twoJoined).path!!)
    // The joined file is the two segments' bytes one after the other.
    assertArrayEquals(scene.readBytes() + scene.readBytes(), joined.readBytes())
    // Only the tracked join j1 reports progress, at 0.25, 0.5, 0.75 and 1.0; the join with empty
    // options adds no progress event.
    assertEquals(listOf(0.25, 0.5, 0.75, 1.0), output.filter { it.optString("js") == "PadletCamera.emit" }
      .map { it.getJSONArray("args").getJSONObject(1).getDouble("progress") })
    // The first copied segment is gone after the tracked join.
    assertFalse(File(output.first { it.has("copied") }.getString("copied")).exists())
    // A lone segment is already the joined video.
    assertEquals(Uri.fromFile(File(output.last { it.has("copied") }.getString("copied"))).toString(), oneJoined)
  }

  @Test
  fun aCancelledJoinRejectsAndKeepsItsSegments() {
    // The on line makes JsHost call cancelJoinVideoSegments for j1 when
    // onJoinVideoSegmentsProgress is emitted, so the join is cancelled after it has begun.
    val output = run(
      """{"copy":{"from":"$scene","to":"${'$'}CACHE/a.mp4"}}""",
      """{"on":"PadletCamera.onJoinVideoSegmentsProgress","call":"PadletCamera.cancelJoinVideoSegments","args":["j1"]}""",
      """{"call":"PadletCamera.joinVideoSegments","args":[["file://${'$'}CACHE/a.mp4","file://${'$'}CACHE/a.mp4"],{"id":"j1","isProgressTracked":true,"isCancelable":true}]}""",
    )
    // A cancelled join rejects with the module's error code instead of resolving a uri.
    assertEquals("ERR_PADLET_CAMERA", answers(output, "PadletCamera.joinVideoSegments").single().getJSONObject("reject").getString("code"))
    // The segment, passed twice, still exists after the cancelled join.
    assertTrue(File(output.first { it.has("copied") }.getString("copied")).exists())
  }
}
