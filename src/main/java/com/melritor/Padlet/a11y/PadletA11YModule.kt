/*
 * Exposes the system high-text-contrast setting to JavaScript as a readable property and sends an
 * onHighContrastChanged event when secure settings change. OnCreate registers a main-looper
 * observer, which OnDestroy unregisters. Both the property and the event read the value through
 * isHighContrastEnabled.
 */
package com.melritor.padlet.a11y

import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class PadletA11YModule : Module() {
  private var contentObserver: ContentObserver? = null

  override fun definition() = ModuleDefinition {
    Name("PadletA11Y")

    Events("onHighContrastChanged")

    Property("isHighContrastEnabled") {
      isHighContrastEnabled()
    }

    OnCreate {
      val handler = Handler(Looper.getMainLooper())

      // Registered with descendants included, so any change under the secure settings URI calls
      // onChange, and listeners always receive a freshly read value.
      contentObserver = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
          sendEvent("onHighContrastChanged", mapOf("isEnabled" to isHighContrastEnabled()))
        }
      }

      contentObserver?.let { observer ->
        appContext.reactContext?.contentResolver?.registerContentObserver(
          Settings.Secure.CONTENT_URI,
          true,
          observer
        )
      }
    }

    OnDestroy {
      contentObserver?.let { observer ->
        appContext.reactContext?.contentResolver?.unregisterContentObserver(observer)
      }
    }
  }

  internal fun isHighContrastEnabled(): Boolean {
    // Only a stored 1 counts as enabled; other values or a missing setting give false.
    return try {
      Settings.Secure.getInt(
        appContext.reactContext?.contentResolver,
        "high_text_contrast_enabled",
        0
      ) == 1
    } catch (e: Settings.SettingNotFoundException) {
      false
    }
  }
}
