/*
 * Exposes a DeviceInfo module to JavaScript: a synchronous ChromeOS check through the package
 * manager, and two async probes that scan attached input devices and resolve a boolean promise.
 */
package com.melritor.padlet.deviceinfo

import android.view.InputDevice
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class DeviceInfoModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("DeviceInfo")

    Function("isChromeOS") {
      val context = appContext.reactContext
      // Yields false when no React context is attached yet.
      context?.packageManager?.hasSystemFeature("org.chromium.arc") ?: false
    }

    AsyncFunction("hasMouseInput") { promise: Promise ->
      var hasMouse = false
      for (id in InputDevice.getDeviceIds()) {
        val device = InputDevice.getDevice(id)
        // Every bit of SOURCE_MOUSE must be present, so a device sharing only some bits, such as a
        // touchscreen, fails.
        if (device != null && (device.sources and InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
          hasMouse = true
          break
        }
      }
      promise.resolve(hasMouse)
    }

    AsyncFunction("hasKeyboardInput") { promise: Promise ->
      var hasKeyboard = false
      for (id in InputDevice.getDeviceIds()) {
        val device = InputDevice.getDevice(id)
        // Only a typing keyboard counts; a device with non-alphabetic keys alone, such as a phone's
        // buttons, does not.
        if (device != null && device.keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC) {
          hasKeyboard = true
          break
        }
      }
      promise.resolve(hasKeyboard)
    }
  }
}
