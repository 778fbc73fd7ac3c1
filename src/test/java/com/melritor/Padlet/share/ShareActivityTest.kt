/*
 * Starts the app with a SEND intent carrying plain text. It checks that the share activity comes
 * up without finishing and that the host runs the JavaScript root registered as
 * PadletShareExtension.
 */
package com.melritor.Padlet.share

import host.JsHost
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {

  @After
  fun stopApp() {
    stopKoin()
  }

  @Test
  fun sendIntentRunsTheShareRoot() {
    val out = ArrayList<String>()
    JsHost { out.add(it) }.run(listOf(
      """{"start":{"action":"android.intent.action.SEND","type":"text/plain","extras":{"android.intent.extra.TEXT":"hello"}}}"""
    ))

    // Passing out.toString() as the message makes a failure print every line the host emitted.
    assertTrue(out.toString(), out.contains("""{"activity":"com.melritor.Padlet.share.ShareActivity","finishing":false}"""))
    assertTrue(out.toString(), out.any { it.startsWith("""{"js":"AppRegistry.runApplication","args":["PadletShareExtension",""") })
  }
}
