/*
 * The React Native activity that renders the app's main JS root. While it exists it is registered
 * with MainApplication, so that LaunchActivity does not start a second one.
 */
package com.melritor.Padlet

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {

  /**
   * The name Expo registers for the app's entry, `.expo/.virtual-metro-entry`.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Expo's wrapper calls the activity listeners of the Expo packages around React's delegate.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegateWrapper(this, DefaultReactActivityDelegate(this, mainComponentName, false))

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    (application as MainApplication).addActivityClass(MainActivity::class.java)
  }

  override fun onDestroy() {
    (application as MainApplication).removeActivityClass(MainActivity::class.java)
    super.onDestroy()
  }
}
