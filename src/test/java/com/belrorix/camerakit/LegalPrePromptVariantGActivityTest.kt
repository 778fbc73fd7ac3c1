/*
 * Drives LegalPrePromptVariantGActivity through JsHost.outputOf with JSON lines that start it, tap
 * buttons by label, rotate or press back. The output lines are then parsed: "shown" lines give the
 * page's texts, and "received" lines give the result broadcasts.
 */
package com.belrorix.camerakit

import host.JsHost
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LegalPrePromptVariantGActivityTest {
  /**
   * The component names the app's package and then the activity's full class name.
   */
  private val start = """{"start":{"component":"com.melritor.Padlet/com.belrorix.camerakit.LegalPrePromptVariantGActivity"}}"""

  /**
   * Stops the global Koin context after each test, so the next test starts without one.
   */
  @After
  fun stopApp() = stopKoin()

  /**
   * The leading receive line lists the activity's DONE action, so its results appear as "received"
   * output lines.
   */
  private fun run(vararg lines: String) =
    JsHost.outputOf("""{"receive":"com.belrorix.camerakit.legal.coppa.pre.prompt.DONE"}""", *lines).map(::JSONObject)

  /**
   * The integer result extra of each received broadcast, in arrival order.
   */
  private fun results(output: List<JSONObject>) =
    output.filter { it.has("received") }.map { it.getJSONObject("received").getJSONObject("extras").getInt("pre_prompt_variant_g_result") }

  @Test
  fun nextAndBackMoveBetweenTheTwoPagesAndConfirmAnswersOne() {
    // Turning the device keeps the page shown.
    val output = run(start, """{"shown":true}""", """{"tap":"Next"}""", """{"rotate":true}""", """{"shown":true}""",
      """{"tap":"Back"}""", """{"shown":true}""", """{"tap":"Next"}""", """{"tap":"Confirm"}""")
    val first = """["Some lenses need a parent's permission before they can be used.","Ask a parent","Next","Decline"]"""
    val second = """["A parent confirms that these lenses may be used.","Confirm","Back","Decline"]"""
    // Three shown requests: the first page, the second page again after rotation, then the first
    // page after Back.
    assertEquals(listOf(first, second, first), output.filter { it.has("shown") }.map { it.getJSONArray("shown").toString() })
    // Next and Back send nothing, so Confirm's 1 is the only result.
    assertEquals(listOf(1), results(output))
  }

  @Test
  fun agreeAnswersOneAndDeclineAndBackAnswerZero() {
    // Each answer is followed by a fresh start, so the three results are for Ask a parent, Decline
    // and the back press.
    val output = run(start, """{"tap":"Ask a parent"}""", start, """{"tap":"Decline"}""", start, """{"back":true}""")
    assertEquals(listOf(1, 0, 0), results(output))
  }
}
