/*
 * Supplies a React context and the current activity, which can be null.
 */
package com.melritor.padlet.mediapicker

import android.app.Activity

import com.facebook.react.bridge.ReactApplicationContext

interface MediaPickerSessionInfoProvider {
  fun provideContext(): ReactApplicationContext
  fun provideCurrentActivity(): Activity?
}
