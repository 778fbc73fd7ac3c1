/*
 * Tests the home-screen widgets through the script host against a walls server fed from a JSON
 * file. The file holds a token and wall records whose background images are local PNGs. The
 * favorites widget asks the user to sign in until a token is set, then lists favorite walls.
 * Tapping it starts the main activity before sign-in and a VIEW intent for a wall afterwards. The
 * recents widget draws cards with images. The empty, refused-token and missing-image cases must
 * still show text.
 */
package com.melritor.Padlet.widget

import android.graphics.BitmapFactory
import host.JsHost
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode gives the widget screenshots real pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetsTest {

  private val dir = Files.createTempDirectory("walls").toFile()

  @After
  fun stopApp() {
    stopKoin()
    dir.deleteRecursively()
  }

  /** A data file for the walls server, with one image a wall ("red" or "blue"; another name has no file). */
  private fun walls(token: String, vararg walls: JSONObject): String {
    // Every call writes both 400×300 PNGs, whichever walls use them.
    for ((name, color) in mapOf("red" to Color.RED, "blue" to Color.BLUE)) {
      val image = BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB)
      image.createGraphics().apply { this.color = color; fillRect(0, 0, 400, 300); dispose() }
      ImageIO.write(image, "png", File(dir, "$name.png"))
    }
    // Returns the path of walls.json, which holds the token and the walls array.
    return File(dir, "walls.json").apply { writeText(JSONObject().put("token", token).put("walls", JSONArray(walls.toList())).toString()) }.path
  }

  /**
   * Builds one wall record: the id as a string and as the builder id, and name and address w<id>.
   * The author is the namespace and username, and the background is <image>.png in dir. A missing
   * lastPresentAt is written as JSON null.
   */
  private fun wall(id: Int, title: String, author: String, image: String, favorite: Boolean, updatedAt: String, lastPresentAt: String?) =
    JSONObject().put("id", "$id").put("type", "wall").put("attributes", JSONObject()
      .put("name", "w$id").put("namespace", author).put("address", "w$id").put("title", title)
      .put("builder", JSONObject().put("id", id).put("displayName", author).put("avatar", "").put("username", author))
      .put("background", JSONObject().put("dominantColor", JSONArray(listOf(0, 0, 0))).put("url", File(dir, "$image.png").toURI().toString()).put("luminanceName", "dark"))
      .put("links", JSONObject().put("app", "https://padlet.com/$author/w$id").put("show", "").put("permanent", ""))
      .put("isFavorite", favorite).put("updatedAt", updatedAt).put("lastPresentAt", lastPresentAt ?: JSONObject.NULL))

  /**
   * Science fair is a favorite with the red image, Book club is not a favorite, and Field trip is
   * a favorite that was never presented.
   */
  private val science = wall(1, "Science fair", "ada", "red", true, "2026-12-01", "2026-12-10")
  private val books = wall(2, "Book club", "ben", "blue", false, "2026-12-05", "2026-12-12")
  private val trip = wall(3, "Field trip", "cy", "blue", true, "2026-12-08", null)

  /**
   * Finds the last line drawn for the widget and returns its texts as a JSON string with its image
   * count.
   */
  private fun shown(output: List<String>, widget: String) =
    output.map(::JSONObject).last { it.optString("widget") == widget }.let { it.getJSONArray("texts").toString() to it.getInt("images") }

  /**
   * Returns the started objects, each describing an activity launch.
   */
  private fun started(output: List<String>) = output.map(::JSONObject).filter { it.has("started") }.map { it.getJSONObject("started") }

  @Test
  fun favoritesAskToSignInThenShowFavoritesOnceTheTokenIsSet() {
    // installActivity registers a browser for https VIEW intents, so the tap on a wall has an
    // activity to resolve to.
    val output = JsHost.outputOf(
      """{"walls":"${walls("tok-1", science, books, trip)}"}""",
      """{"installActivity":{"component":"org.example.browser/.Browser","action":"android.intent.action.VIEW","categories":["android.intent.category.DEFAULT"],"schemes":["https"]}}""",
      """{"widget":"com.melritor.Padlet.widget.PadletFavoritesAppWidgetReceiver"}""",
      """{"tap":"Please tap here to log in with the app."}""",
      """{"widgetsIdle":true}""",
      """{"call":"RNSecureStorage.setToken","args":["tok-1"]}""",
      """{"tap":"Field trip"}""",
    )
    // Only output up to the first "Howdy" line is searched, so the favorites list drawn later does
    // not hide the sign-in view.
    val signIn = output.indexOfFirst { it.contains("Howdy") }
    assertEquals("""["Howdy, Stranger!","Please tap here to log in with the app."]""", shown(output.take(signIn + 1), "PadletFavoritesAppWidgetReceiver").first)
    // Book club is not a favorite, so only Field trip and Science fair show, each as author, then
    // title.
    assertEquals("""["cy","Field trip","ada","Science fair"]""", shown(output, "PadletFavoritesAppWidgetReceiver").first)
    // The sign-in tap starts the main activity. The wall tap starts an intent with no component,
    // and its empty name is mapped to null.
    assertEquals(listOf("com.melritor.Padlet/.MainActivity", null), started(output).map { it.optString("component").ifEmpty { null } })
    assertEquals("https://www.padlet.com/cy/w3", started(output).last().getString("data"))
  }

  @Test
  fun recentsShowRecentWallsAsCards() {
    val screenshot = File(dir, "recents.png")
    // The token is set before the widget is added, so the first render already lists walls.
    val output = JsHost.outputOf(
      """{"walls":"${walls("tok-1", science, books, trip)}"}""",
      """{"call":"RNSecureStorage.setToken","args":["tok-1"]}""",
      """{"widget":"com.melritor.Padlet.widget.PadletRecentsAppWidgetReceiver"}""",
      """{"screenshot":"${screenshot.path}"}""",
    )
    // Field trip has no lastPresentAt and is left out, leaving Book club, then Science fair, with
    // four images in the view.
    assertEquals("""["ben","Book club","ada","Science fair"]""" to 4, shown(output, "PadletRecentsAppWidgetReceiver"))
    // The first card, near its bottom edge: the blue image of "Book club".
    assertEquals(0xFF0000FF.toInt(), BitmapFactory.decodeFile(screenshot.path).getPixel(160, 80))
  }

  @Test
  fun favoritesWithoutWallsShowTheEmptyText() {
    val output = JsHost.outputOf(
      """{"walls":"${walls("tok-1", books)}"}""",
      """{"call":"RNSecureStorage.setToken","args":["tok-1"]}""",
      """{"widget":"com.melritor.Padlet.widget.PadletFavoritesAppWidgetReceiver"}""",
    )
    // Book club is not a favorite, so the favorites widget shows its empty text.
    assertEquals(
      """["You haven't bookmarked any padlets yet.","Your bookmarked padlets will appear here."]""",
      shown(output, "PadletFavoritesAppWidgetReceiver").first,
    )
  }

  @Test
  fun aRefusedTokenStillShowsTheWidget() {
    // The stored token "expired" differs from the server's tok-1. The widget shows the empty
    // recents text rather than nothing.
    val output = JsHost.outputOf(
      """{"walls":"${walls("tok-1", books)}"}""",
      """{"call":"RNSecureStorage.setToken","args":["expired"]}""",
      """{"widget":"com.melritor.Padlet.widget.PadletRecentsAppWidgetReceiver"}""",
    )
    assertEquals("""["No recent padlet activity.","Your recent padlets will appear here."]""", shown(output, "PadletRecentsAppWidgetReceiver").first)
  }

  @Test
  fun aCardWhoseImageFailsStillShows() {
    // walls() never writes missing.png, so wall 4's background cannot load.
    val output = JsHost.outputOf(
      """{"walls":"${walls("tok-1", wall(4, "Lost image", "dee", "missing", true, "2026-12-09", "2026-12-09"), books)}"}""",
      """{"call":"RNSecureStorage.setToken","args":["tok-1"]}""",
      """{"widget":"com.melritor.Padlet.widget.PadletRecentsAppWidgetReceiver"}""",
    )
    // The card with the failed image is still listed, after Book club.
    assertEquals("""["ben","Book club","dee","Lost image"]""", shown(output, "PadletRecentsAppWidgetReceiver").first)
  }
}
