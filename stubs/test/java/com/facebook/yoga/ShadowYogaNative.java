/*
 * Stand-in (Robolectric shadow) for Yoga, React Native's native layout engine: its allocators hand
 * out a non-zero handle, so that shadow nodes can be made; its other native calls do nothing.
 */
package com.facebook.yoga;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(YogaNative.class)
public class ShadowYogaNative {

  @Implementation
  protected static long jni_YGConfigNewJNI() {
    return 1;
  }

  @Implementation
  protected static long jni_YGNodeNewJNI() {
    return 1;
  }

  @Implementation
  protected static long jni_YGNodeNewWithConfigJNI(long configPointer) {
    return 1;
  }
}
