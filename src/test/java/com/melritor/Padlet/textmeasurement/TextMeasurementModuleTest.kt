/*
 * Measures the same word at font sizes 20 and 40 through the script host. It checks that width and
 * height are positive and that doubling the size doubles both within 2 units.
 */
package com.melritor.padlet.textmeasurement

import host.JsHost
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode gives Robolectric real font metrics; without it, the measured sizes would
 * not scale.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TextMeasurementModuleTest {

  @After
  fun stopApp() {
    stopKoin()
  }

  @Test
  fun measureTextScalesWithTheFontSize() {
    // Destructuring takes the two return objects in call order: size 20 first, then 40.
    val (small, large) = JsHost.outputOf(
      """{"call":"TextMeasurement.measureText","args":["Hello",{"fontSize":20,"fontFamily":"sans-serif"}]}""",
      """{"call":"TextMeasurement.measureText","args":["Hello",{"fontSize":40,"fontFamily":"sans-serif"}]}""",
    ).map { JSONObject(it).getJSONObject("return") }

    assertTrue(small.getDouble("width") > 0 && small.getDouble("height") > 0)
    assertEquals(2 * small.getDouble("width"), large.getDouble("width"), 2.0)
    assertEquals(2 * small.getDouble("height"), large.getDouble("height"), 2.0)
  }
}
