/*
 * Drives the audio recorder module through JsHost: permission checks, a prepared session started,
 * paused, resumed and stopped, and the errors for unknown or busy sessions. The microphone command
 * supplies the temp file and a 2500 ms duration as the recorded sound. The stopped recording must
 * report that duration and size and return the same bytes in base64. Only replies to
 * PLAudioRecorderManager calls are picked out of the output, so the answer indices count those
 * replies alone.
 */
package com.melritor.padlet.audio

import android.util.Base64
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
class AudioRecorderManagerTest {

  /**
   * 300 known bytes: the recording must report size 300 and its base64 must decode back to exactly
   * these bytes.
   */
  private val sound = Files.createTempFile("sound", ".aac").toFile().apply { writeBytes(ByteArray(300) { it.toByte() }) }
  /**
   * includeBase64 asks for the recording's bytes inline in the stop reply, which the first test
   * decodes and compares.
   */
  private val options = """{"audioSource":"mic","sampleRate":44100,"channels":1,"bitRate":128000,"includeBase64":true}"""

  @After
  fun stopApp() {
    stopKoin()
    sound.delete()
  }

  /**
   * Keeps only the replies to recorder calls, so emitted events do not shift the indices the tests
   * read.
   */
  private fun answers(output: List<String>) = output.map(::JSONObject).filter { it.optString("call").startsWith("PLAudioRecorderManager") }

  @Test
  fun aRecordingIsMadePausedResumedAndStopped() {
    val output = JsHost.outputOf(
      """{"call":"PLAudioRecorderManager.checkAuthorizationStatus","args":[]}""",
      """{"grant":"android.permission.RECORD_AUDIO"}""",
      """{"call":"PLAudioRecorderManager.checkAuthorizationStatus","args":[]}""",
      """{"microphone":{"from":"$sound","duration":2500}}""",
      """{"call":"PLAudioRecorderManager.prepareRecording","args":[$options]}""",
      """{"call":"PLAudioRecorderManager.startRecording","args":["${'$'}RESOLVED"]}""",
      """{"call":"PLAudioRecorderManager.pauseRecording","args":["${'$'}RESOLVED"]}""",
      """{"call":"PLAudioRecorderManager.resumeRecording","args":["${'$'}RESOLVED"]}""",
      """{"call":"PLAudioRecorderManager.stopRecording","args":["${'$'}RESOLVED"]}""",
    )
    val answers = answers(output)
    // The status is undetermined before RECORD_AUDIO is granted and granted after.
    assertEquals(listOf("undetermined", "granted"), answers.take(2).map { it.getString("resolve") })
    // The third reply belongs to prepareRecording, and its resolved value is the session id the
    // later calls and events carry.
    val sessionId = answers[2].getString("resolve")
    val recording = answers.last().getJSONObject("resolve")
    // Duration is given in seconds: the 2500 ms microphone duration becomes 2.5.
    assertEquals(listOf(sessionId, 2.5, 300, "audio/aac"), listOf(recording["sessionId"], recording["duration"], recording["size"], recording["mimeType"]))
    assertEquals(sound.readBytes().toList(), Base64.decode(recording.getString("base64"), 0).toList())
    val progress = output.map(::JSONObject).filter { it.optString("js") == "RCTDeviceEventEmitter.emit" }.map { it.getJSONArray("args") }
      .filter { it.getString(0) == "recordingDuration" }
    // Progress goes out as recordingDuration events on the device event emitter, each naming the
    // session it belongs to.
    assertTrue(progress.any { it.getJSONObject(1).getString("sessionId") == sessionId })
  }

  @Test
  fun sessionsAreCheckedAndAPreparedOneIsDiscarded() {
    val output = JsHost.outputOf(
      """{"call":"PLAudioRecorderManager.startRecording","args":["not-a-session"]}""",
      """{"call":"PLAudioRecorderManager.startRecording","args":["00000000-0000-0000-0000-000000000000"]}""",
      """{"call":"PLAudioRecorderManager.prepareRecording","args":[$options]}""",
      """{"call":"PLAudioRecorderManager.stopRecordingAndDiscard","args":["${'$'}RESOLVED"]}""",
      """{"call":"PLAudioRecorderManager.prepareRecording","args":[$options]}""",
      """{"call":"PLAudioRecorderManager.startRecording","args":["${'$'}RESOLVED"]}""",
      """{"call":"PLAudioRecorderManager.startRecording","args":["${'$'}RESOLVED"]}""",
      """{"call":"PLAudioRecorderManager.stopRecordingAndDiscard","args":["${'$'}RESOLVED"]}""",
    )
    val answers = answers(output)
    // An id that is not a UUID rejects; only the presence of a reject is checked, not its code.
    assertTrue(answers[0].has("reject"))
    // A well-formed id that no prepareRecording returned rejects with session_not_found.
    assertEquals("session_not_found", answers[1].getJSONObject("reject").getString("code"))
    // Reply 3 is the discard of the session prepared just before, resolving null.
    assertEquals(JSONObject.NULL, answers[3].get("resolve"))
    // Reply 6 is the second startRecording on a session already recording, which rejects with
    // invalid_state.
    assertEquals("invalid_state", answers[6].getJSONObject("reject").getString("code"))
  }
}
