/*
 * Holds the startup hook that MainApplication.onCreate calls; its body does nothing.
 */
package com.melritor.Padlet;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {
  public static void initializeFlipper(
      Context context, ReactInstanceManager reactInstanceManager) {
  }
}
