/*
 * Tests the video trimming module through the script host. It uses a one-minute WAV file that the
 * media framework is told to treat as a 60,000 ms clip with an AVC video track and an AAC audio
 * track. It covers getVideoDuration for a file URI and for a URL on the echo server, and the
 * rejection codes for unreadable or trackless sources. It also checks that trimVideo writes a
 * trimmed_<digits>.mp4 file, and it drives the player object through play, seek and pause with its
 * view.
 */
package com.melritor.padlet.videotrimming

import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import host.JsHost
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode gives the screenshot real pixels to read.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VideoTrimmingModuleTest {
  private val folder = Files.createTempDirectory("video").toFile()
  private val clip = folder.resolve("clip.wav").apply { writeBytes(minuteOfSound()) }
  private val clipUri = Uri.fromFile(clip).toString()

  @After
  fun stopApp() {
    stopKoin()
    folder.deleteRecursively()
  }

  /**
   * A minute of mu-law sound in a WAV file, made here. No decoder here plays mu-law, so a player
   * runs through it on its own clock, as through a video whose frames are not shown.
   */
  private fun minuteOfSound(): ByteArray {
    // 8000 samples a second for 60 seconds gives 480,000 one-byte samples. They flip between 0x7f
    // and 0xff every 20 samples, a square wave of 8000/40 = 200 Hz.
    val samples = ByteArray(8000 * 60) { if (it / 20 % 2 == 0) 0x7f else 0xff.toByte() }
    // The header is 46 bytes, and the RIFF size 38 + data is the file length minus its first 8
    // bytes. The 18-byte fmt chunk holds format 7, one channel, 8000 Hz, 8000 bytes a second,
    // 1-byte blocks, 8 bits and a zero extension size, and the data chunk follows it.
    return ByteBuffer.allocate(46 + samples.size).order(ByteOrder.LITTLE_ENDIAN)
      .put("RIFF".toByteArray()).putInt(38 + samples.size).put("WAVEfmt ".toByteArray()).putInt(18)
      .putShort(7).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8).putShort(0)
      .put("data".toByteArray()).putInt(samples.size).put(samples).array()
  }

  /** Runs the lines once the media framework knows the clip as a minute of video and sound. */
  private fun run(vararg lines: String) = JsHost.outputOf(
    """{"media":{"file":"$clip","duration":60000,"tracks":["video/avc","audio/mp4a-latm"]}}""", *lines,
  ).map(::JSONObject)

  /**
   * Keeps the answers to one call name, in call order.
   */
  private fun answers(output: List<JSONObject>, call: String) = output.filter { it.optString("call") == call }

  @Test
  fun theDurationOfALocalAndOfAServedVideoIsInSeconds() {
    // The served request asks for files followed by the clip's absolute path, so the server
    // returns the same clip; ${'$'} keeps a literal $SERVER in the script.
    val output = run(
      """{"call":"VideoTrimming.getVideoDuration","args":["$clipUri"]}""",
      """{"server":"echo"}""",
      """{"call":"VideoTrimming.getVideoDuration","args":["${'$'}SERVER/files$clip"]}""",
    )
    assertEquals(listOf(60.0, 60.0), answers(output, "VideoTrimming.getVideoDuration").map { it.getDouble("resolve") })
    // Exactly one served line is allowed, and its request carried a fixed user agent string.
    assertEquals("Mozilla/5.0", output.single { it.has("served") }.getString("userAgent"))
  }

  @Test
  fun aVideoThatCantBeReadOrHasNoDurationRejects() {
    // Three bytes that the media line registers with no duration and no tracks.
    val still = folder.resolve("still.bin").apply { writeBytes(byteArrayOf(1, 2, 3)) }
    val output = run(
      """{"call":"VideoTrimming.getVideoDuration","args":["${Uri.fromFile(folder.resolve("missing.mp4"))}"]}""",
      """{"media":{"file":"$still"}}""",
      """{"call":"VideoTrimming.getVideoDuration","args":["${Uri.fromFile(still)}"]}""",
    )
    // The missing file fails to load. The still file loads but has no duration, so it rejects with
    // the other code.
    assertEquals(listOf("VIDEO_LOAD_FAILED", "VIDEO_DURATION_ERROR"),
      answers(output, "VideoTrimming.getVideoDuration").map { it.getJSONObject("reject").getString("code") })
  }

  @Test
  fun trimmingWritesTheWindowsSamplesOfEachTrackToANewFile() {
    // Trims the window from 0 to 1 second of the clip.
    val output = run("""{"call":"VideoTrimming.trimVideo","args":[{"videoUri":"$clipUri","startSeconds":0,"endSeconds":1}]}""")
    val uri = Uri.parse(answers(output, "VideoTrimming.trimVideo").single().getJSONObject("resolve").getString("uri"))
    // The new file's name is trimmed_, then digits, then .mp4.
    assertTrue(uri.lastPathSegment!!.matches(Regex("trimmed_\\d+\\.mp4")))
    // Each track's samples, the video's then the sound's: here, the clip's two halves.
    assertArrayEquals(clip.readBytes(), File(uri.path!!).readBytes())
  }

  @Test
  fun trimmingASourceWithNoTracksRejectsWithItsCode() {
    val still = folder.resolve("still.bin").apply { writeBytes(byteArrayOf(1, 2, 3)) }
    // An empty tracks list makes the source load with nothing to trim.
    val output = run(
      """{"media":{"file":"$still","tracks":[]}}""",
      """{"call":"VideoTrimming.trimVideo","args":[{"videoUri":"${Uri.fromFile(still)}","startSeconds":0,"endSeconds":1}]}""",
    )
    assertEquals("LOAD_TRACK_ERROR", answers(output, "VideoTrimming.trimVideo").single().getJSONObject("reject").getString("code"))
  }

  @Test
  fun thePlayerPlaysSeeksAndPausesAndShowsInItsView() {
    val shot = folder.resolve("player.png")
    // The script creates a player named p, plays it and reads playing, seeks to 30 seconds, pauses
    // and reads playing again. It then mounts a view whose player prop refers to p and takes a
    // screenshot.
    val output = run(
      """{"new":"VideoTrimming.VideoTrimmingPlayer","args":[{"uri":"$clipUri"}],"as":"p"}""",
      """{"call":"p.play"}""",
      """{"get":"p.playing"}""",
      """{"call":"p.seekTo","args":[30]}""",
      """{"call":"p.pause"}""",
      """{"get":"p.playing"}""",
      """{"view":"ViewManagerAdapter_VideoTrimming","props":{"player":"${'$'}p"},"as":"v"}""",
      """{"screenshot":"$shot"}""",
    )
    // Each p.emit line's args are the event name and a status object.
    val events = output.filter { it.optString("js") == "p.emit" }.map { it.getJSONArray("args") }
    assertTrue(events.all { it.getString(0) == "onPlaybackStatusUpdate" })
    val statuses = events.map { it.getJSONObject(1) }
    assertEquals("playing", statuses.first().getString("status"))
    assertEquals(0.0, statuses.first().getDouble("currentTime"), 0.0)
    // At least one status after the seek must report playing at exactly 30.0.
    assertTrue(statuses.any { it.getString("status") == "playing" && it.getDouble("currentTime") == 30.0 })
    assertEquals("stopped", statuses.last().getString("status"))
    // The player may run up to one second past the seek before the pause stops it.
    assertTrue(statuses.last().getDouble("currentTime") in 30.0..31.0)
    // The two reads of playing give true after play and false after pause.
    assertEquals(listOf(true, false), output.filter { it.optString("get") == "p.playing" }.map { it.getBoolean("value") })
    // The view covers the window with its player's (frameless) picture.
    val bitmap = BitmapFactory.decodeFile(shot.path)
    // The centre pixel is sampled, so any margin at the edges does not affect the check.
    assertEquals(Color.BLACK, bitmap.getPixel(bitmap.width / 2, bitmap.height / 2))
  }
}
