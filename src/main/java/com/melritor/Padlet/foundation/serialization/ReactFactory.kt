/*
 * Supplies writable arrays and maps to the toNativeValue conversions, which receive the factory as
 * a parameter.
 */
package com.melritor.padlet.foundation.serialization

import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

public interface ReactFactory {
  public fun createWritableArray(): WritableArray
  public fun createWritableMap(): WritableMap
}
