/*
 * Implements ReactFactory by delegating to React Native's Arguments helpers, which create the
 * writable arrays and maps it returns.
 */
package com.melritor.padlet.foundation.serialization

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

internal object DefaultReactFactory : ReactFactory {
  override fun createWritableArray(): WritableArray = Arguments.createArray()
  override fun createWritableMap(): WritableMap = Arguments.createMap()
}
