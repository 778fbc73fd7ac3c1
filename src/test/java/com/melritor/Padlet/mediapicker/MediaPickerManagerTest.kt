/*
 * Tests the media picker's camera and library flows through JsHost. launchCamera and
 * launchMediaLibrary each start an activity and resolve when a result line follows. Camera support
 * follows the camera feature, and launching also needs the CAMERA permission and an activity for
 * the capture action. A cancelled result resolves type cancel. Picked library photos are copied,
 * scaled down to maxWidth and keep their EXIF orientation, and an unreadable document rejects.
 */
package com.melritor.padlet.mediapicker

import android.content.ContentUris
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import host.JsHost
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaPickerManagerTest {

  /**
   * Holds the photos that photo writes, and is deleted after each test.
   */
  private val dir = Files.createTempDirectory("media").toFile()
  /**
   * Installs a camera activity for the capture action that format fills in.
   */
  private val camera = """{"installActivity":{"component":"org.example.camera/.Camera","action":"%s","categories":["android.intent.category.DEFAULT"]}}"""

  @After
  fun stopApp() {
    stopKoin()
    dir.deleteRecursively()
  }

  /** A 64x48 JPEG, rotated a quarter turn by its EXIF orientation. */
  private fun photo() = File(dir, "photo.jpg").apply {
    // A blank bitmap: only its 64x48 size and its orientation tag matter to the tests.
    outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    // The tag is added after compressing, so the pixels stay 64x48 and only the metadata asks for
    // the rotation.
    ExifInterface(this).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_90}") }.saveAttributes()
  }

  /**
   * Replies to picker calls only, in call order.
   */
  private fun answers(output: List<String>) = output.map(::JSONObject).filter { it.optString("call").startsWith("PLMediaPickerManager") }

  @Test
  fun cameraTakesPhotosAndVideosAndCancels() {
    val output = JsHost.outputOf(
      """{"get":"PLMediaPickerManager.isCameraSupported"}""",
      """{"feature":"android.hardware.camera.any"}""",
      """{"grant":"android.permission.CAMERA"}""",
      camera.format("android.media.action.IMAGE_CAPTURE"),
      camera.format("android.media.action.VIDEO_CAPTURE"),
      """{"call":"PLMediaPickerManager.launchCamera","args":[{"mediaType":"photo","quality":0.8,"saveToPhotos":true}]}""",
      """{"result":{"code":"OK","from":"${photo()}"}}""",
      """{"call":"PLMediaPickerManager.launchCamera","args":[{"mediaType":"video","videoQuality":"high","saveToPhotos":false}]}""",
      """{"result":{"code":"OK","from":"${photo()}","video":{"width":640,"height":360}}}""",
      """{"call":"PLMediaPickerManager.launchCamera","args":[{"mediaType":"photo","quality":0.8,"saveToPhotos":false}]}""",
      """{"result":{"code":"CANCELED"}}""",
      """{"get":"PLMediaPickerManager.isCameraSupported"}""",
    )
    // isCameraSupported is false without the camera feature and true once it is added.
    val values = output.map(::JSONObject).filter { it.has("get") }.map { it.get("value") }
    assertEquals(listOf(false, true), values)
    // The three launches give photo, video and cancel replies in that order, all resolving.
    val (photo, video, cancel) = answers(output).map { it.getJSONObject("resolve") }
    // Width 64 and height 48 are the stored pixel size, not swapped by the quarter-turn tag.
    assertEquals(listOf("success", "image/jpeg", 64, 48), listOf(photo["type"], photo["fileType"], photo["width"], photo["height"]))
    // Saved to Photos: the photo is in the media store too.
    val resolver = RuntimeEnvironment.getApplication().contentResolver
    // Collects the content URIs of every image row in the media store.
    val saved = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns._ID), null, null, null)!!
      .use { rows -> List(rows.count) { rows.moveToPosition(it); ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.getLong(0)) } }
    // Exactly one image was saved, with the same byte count as the photo file.
    assertEquals(listOf(File(dir, "photo.jpg").length()), saved.map { uri -> resolver.openInputStream(uri)!!.use { it.readBytes().size.toLong() } })
    // The video's width and height come from the result's video entry.
    assertEquals(listOf("success", "video/mp4", 640, 360), listOf(video["type"], video["fileType"], video["width"], video["height"]))
    // The video reply's fileSize is the returned file's length, which here is the photo file.
    assertEquals(File(dir, "photo.jpg").length(), video.getLong("fileSize"))
    assertEquals("cancel", cancel["type"])
  }

  @Test
  fun cameraRejectsWithoutCameraOrPermission() {
    // The same launch is sent before and after the camera feature is added, and the permission is
    // never granted.
    val launch = """{"call":"PLMediaPickerManager.launchCamera","args":[{"mediaType":"photo","quality":0.8,"saveToPhotos":false}]}"""
    val output = JsHost.outputOf(launch, """{"feature":"android.hardware.camera.any"}""", launch)
    // The feature is checked first: camera_unavailable without it, then permission_denied once the
    // feature exists but CAMERA is not granted.
    assertEquals(listOf("camera_unavailable", "permission_denied"), answers(output).map { it.getJSONObject("reject").getString("code") })
  }

  @Test
  fun libraryCopiesAndResizesPhotosKeepingTheirOrientation() {
    val output = JsHost.outputOf(
      """{"installActivity":{"component":"org.example.files/.Picker","action":"android.intent.action.OPEN_DOCUMENT","categories":["android.intent.category.DEFAULT","android.intent.category.OPENABLE"],"types":["*/*"]}}""",
      """{"document":"${photo()}"}""",
      """{"call":"PLMediaPickerManager.launchMediaLibrary","args":[{"mediaType":"photo","quality":0.9,"maxWidth":32}]}""",
      """{"result":{"code":"OK","data":"content://org.example.documents/media_picker/documents/photo.jpg"}}""",
      // A document that can't be read is no picked photo.
      """{"call":"PLMediaPickerManager.launchMediaLibrary","args":[{"mediaType":"photo","quality":0.9}]}""",
      """{"result":{"code":"OK","data":"content://org.example.documents/media_picker/documents/missing.jpg"}}""",
    )
    assertEquals("image/*", output.map(::JSONObject).first { it.has("started") }.getJSONObject("started").getString("type"))
    val (pick, missing) = answers(output)
    // The missing document rejects with code other.
    assertEquals("other", missing.getJSONObject("reject").getString("code"))
    val picked = pick.getJSONObject("resolve")
    // maxWidth 32 scales the 64x48 photo to 32x24 and keeps the aspect ratio: 48 * 32 / 64 = 24.
    assertEquals(listOf("success", 32, 24), listOf(picked["type"], picked["width"], picked["height"]))
    // The EXIF of the scaled copy still holds ROTATE_90.
    val orientation = RuntimeEnvironment.getApplication().contentResolver.openInputStream(Uri.parse(picked.getString("uri")))!!
      .use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0) }
    assertEquals(ExifInterface.ORIENTATION_ROTATE_90, orientation)
  }
}
