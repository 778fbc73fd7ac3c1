/*
 * Checks the device info platform and input probes. isChromeOS returns false directly, while
 * hasMouseInput and hasKeyboardInput resolve promises that follow the input devices attached at
 * call time. A mouse turns on only the mouse probe. A device with buttons alone leaves the
 * keyboard probe false, and an attached keyboard turns it true.
 */
package com.melritor.padlet.deviceinfo

import host.JsHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceInfoModuleTest {

  @After
  fun stopApp() {
    stopKoin()
  }

  @Test
  fun inputProbesSeeOnlyAttachedDevices() {
    // isChromeOS answers with return, a synchronous value, while the input probes answer with
    // resolve.
    assertEquals(
      listOf(
        """{"call":"DeviceInfo.isChromeOS","return":false}""",
        """{"call":"DeviceInfo.hasMouseInput","resolve":false}""",
        """{"call":"DeviceInfo.hasKeyboardInput","resolve":false}""",
        """{"inputDevice":"mouse"}""",
        """{"call":"DeviceInfo.hasMouseInput","resolve":true}""",
        """{"call":"DeviceInfo.hasKeyboardInput","resolve":false}""",
        """{"inputDevice":"buttons"}""",
        """{"call":"DeviceInfo.hasKeyboardInput","resolve":false}""",
        """{"inputDevice":"keyboard"}""",
        """{"call":"DeviceInfo.hasKeyboardInput","resolve":true}""",
      ),
      JsHost.outputOf(
        """{"call":"DeviceInfo.isChromeOS"}""",
        """{"call":"DeviceInfo.hasMouseInput"}""",
        """{"call":"DeviceInfo.hasKeyboardInput"}""",
        """{"inputDevice":"mouse"}""",
        """{"call":"DeviceInfo.hasMouseInput"}""",
        """{"call":"DeviceInfo.hasKeyboardInput"}""",
        """{"inputDevice":"buttons"}""",
        """{"call":"DeviceInfo.hasKeyboardInput"}""",
        """{"inputDevice":"keyboard"}""",
        """{"call":"DeviceInfo.hasKeyboardInput"}""",
      ),
    )
  }
}
