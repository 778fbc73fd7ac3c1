/*
 * Stand-in (Robolectric shadow) for React Native's SoLoader: the host's native libraries cannot
 * load on a JVM, and SoLoader.init throws under Robolectric. Initialising and loading do nothing.
 */
package com.facebook.soloader;

import android.content.Context;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {

  @Implementation
  protected static void init(Context context, boolean nativeExopackage) {}

  @Implementation
  protected static void init(Context context, int flags) {}

  @Implementation
  protected static boolean loadLibrary(String shortName) {
    return true;
  }
}
