/*
 * Stand-in (Robolectric shadow) for the native half of React Native's performance markers: once the
 * bridge counts as loaded, markers are handed to C++, which cannot load on a JVM; they are dropped.
 */
package com.facebook.react.bridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReactMarker.class)
public class ShadowReactMarker {

  @Implementation
  protected static void nativeLogMarker(String markerName, long markerTime) {}
}
