/*
 * Checks that the high-contrast property follows the secure setting high_text_contrast_enabled.
 * The first read gives false. Setting the value to 1 emits onHighContrastChanged with isEnabled
 * true, and the next read gives true.
 */
package com.melritor.padlet.a11y

import host.JsHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PadletA11YModuleTest {

  @After
  fun stopApp() {
    stopKoin()
  }

  @Test
  fun highContrastPropertyAndEventFollowTheSecureSetting() {
    // The change event sits between the two reads, so it is emitted on the setting change itself
    // rather than on the next read.
    assertEquals(
      listOf(
        """{"get":"PadletA11Y.isHighContrastEnabled","value":false}""",
        """{"js":"PadletA11Y.emit","args":["onHighContrastChanged",{"isEnabled":true}]}""",
        """{"get":"PadletA11Y.isHighContrastEnabled","value":true}""",
      ),
      JsHost.outputOf(
        """{"get":"PadletA11Y.isHighContrastEnabled"}""",
        """{"secureSetting":{"name":"high_text_contrast_enabled","value":1}}""",
        """{"get":"PadletA11Y.isHighContrastEnabled"}""",
      ),
    )
  }
}
