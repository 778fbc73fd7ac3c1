/*
 * Mounts two text editor views through the script host. The first sets onSelectionChange, and an
 * edit with a reversed selection must send exactly one topSelectionChange event. The second sets
 * preventNewLine and gets the same long text. Every edit prints a line with its line count, which
 * is compared across the two views.
 */
package com.melritor.padlet.texteditor

import host.JsHost
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode makes Robolectric lay out text with real font metrics, so line counts and
 * cursor positions are measured.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TextEditorViewManagerTest {

  @After
  fun stopApp() {
    stopKoin()
  }

  @Test
  fun selectionChangesAreSentAndPreventNewLineWraps() {
    val text = "Hello padlet, this is a rather long line of text that wraps"
    val output = JsHost.outputOf(
      """{"view":"PLAndroidTextEditor","props":{"onSelectionChange":true},"as":"editor"}""",
      """{"edit":{"view":"editor","text":"$text","selection":[12,6]}}""",
      """{"view":"PLAndroidTextEditor","props":{"preventNewLine":true},"as":"wrapping"}""",
      """{"edit":{"view":"wrapping","text":"$text"}}""",
    ).map(::JSONObject)
    val selections = output.filter { it.optString("js") == "RCTEventEmitter.receiveEvent" && it.getJSONArray("args").getString(1) == "topSelectionChange" }
      .map { it.getJSONArray("args").getJSONObject(2).getJSONObject("selection") }
    // The selection was sent as [12,6]; the event orders it as start 6, end 12.
    assertEquals(listOf(6 to 12), selections.map { it.getInt("start") to it.getInt("end") })
    assertEquals(setOf("x", "y"), selections.single().getJSONObject("cursorPosition").keys().asSequence().toSet())
    // The edit of the plain editor reports one line and the edit of the preventNewLine view
    // reports two, in the order of the edits.
    assertEquals(listOf(1, 2), output.filter { it.has("edited") }.map { it.getInt("lines") })
  }
}
