/*
 * Checks LegalPromptActivity by feeding JsHost JSON lines that start it with extras, tap buttons
 * or press back. The tests read the "shown" texts, the "received" answer broadcasts with their
 * prompt_id and prompt_result, and the "error" line. They cover the default title, markup
 * stripping, a newer prompt replacing an older one, and a start without prompt_id.
 */
package com.belrorix.camerakit

import host.JsHost
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LegalPromptActivityTest {
  @After
  fun stopApp() = stopKoin()

  /**
   * The extras text is spliced inside braces, so callers pass bare comma-separated JSON pairs.
   */
  private fun prompt(extras: String) =
    """{"start":{"component":"com.melritor.Padlet/com.belrorix.camerakit.LegalPromptActivity","extras":{$extras}}}"""

  /** Runs the lines with a receiver for the prompt's answers; prints what it shows after each prompt. */
  private fun run(vararg lines: String) =
    JsHost.outputOf("""{"receive":"com.belrorix.camerakit.legal.prompt.DONE"}""", *lines).map(::JSONObject)

  /**
   * Pairs each received broadcast's prompt_id with its prompt_result, in arrival order.
   */
  private fun answers(output: List<JSONObject>) = output.filter { it.has("received") }.map { it.getJSONObject("received") }
    .map { it.getJSONObject("extras").getString("prompt_id") to it.getJSONObject("extras").getInt("prompt_result") }

  private fun shown(output: List<JSONObject>) = output.filter { it.has("shown") }.map { it.getJSONArray("shown").toString() }

  @Test
  fun thePromptShowsItsMessageUnderTheDefaultTitleAndAcceptAnswersOne() {
    // The empty prompt_title must fall back to the default title, and the link markup must reduce
    // to its text.
    val output = run(
      prompt(""""prompt_id":"p1","prompt_message":"Read the <a href=\"https://example.org/terms\">terms</a> first.","prompt_title":"""""),
      """{"shown":true}""",
      """{"tap":"Accept"}""",
    )
    assertEquals(listOf("""["Terms of use","Read the terms first.","Accept","Decline"]"""), shown(output))
    assertEquals(listOf("p1" to 1), answers(output))
    // single fails unless exactly one broadcast arrived. Its package shows the answer goes to the
    // app's own package.
    val received = output.single { it.has("received") }.getJSONObject("received")
    assertEquals("com.melritor.Padlet", received.getString("package"))
  }

  @Test
  fun aSecondPromptReplacesTheFirstAndDeclineAndBackAnswerZero() {
    // p2 arrives before anything is shown, so p1 is replaced and never answered. p3 is started
    // after p2 is declined, and the back press answers it.
    val output = run(
      prompt(""""prompt_id":"p1","prompt_message":"First""""),
      prompt(""""prompt_id":"p2","prompt_message":"Second <b>prompt</b>","prompt_title":"Lens terms""""),
      """{"shown":true}""",
      """{"tap":"Decline"}""",
      prompt(""""prompt_id":"p3","prompt_message":"Third""""),
      """{"back":true}""",
    )
    // Only p2 was shown; its title is used and its bold tag is stripped.
    assertEquals(listOf("""["Lens terms","Second prompt","Accept","Decline"]"""), shown(output))
    assertEquals(listOf("p2" to 0, "p3" to 0), answers(output))
  }

  @Test
  fun aPromptWithoutAnIdFailsAsItsCheckSays() {
    // With no prompt_id, the start line is the only input.
    val output = run(prompt(""""prompt_message":"No id""""))
    // The last output line carries the exception's text as produced by the activity's
    // missing-extra check.
    assertEquals("java.lang.IllegalStateException: Missing [prompt_id] extra in the intent", output.last().getString("error"))
    assertFalse(output.any { it.has("received") })
    // optString returns an empty string for lines without an activity key, so only lines naming
    // this activity could match.
    assertTrue(output.none { it.optString("activity").endsWith("LegalPromptActivity") })
  }
}
