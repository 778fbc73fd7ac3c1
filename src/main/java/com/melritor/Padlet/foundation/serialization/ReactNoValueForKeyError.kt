/*
 * Error for a key missing from a bridge ReadableMap, with the key and the map's text in its
 * message.
 */
package com.melritor.padlet.foundation.serialization

import com.facebook.react.bridge.ReadableMap
import com.melritor.padlet.foundation.promise.ReactError

@ReactError(name = "NativeSerializationError")
data class ReactNoValueForKeyError(private val key: String, private val map: ReadableMap)
  : ReactSerializationError("missing_key", "Missing value for key \"$key\" in $map")
{
  /**
   * Equality and hash use only key and map, and agree with each other, so equal errors hash alike.
   */
  override fun equals(other: Any?)
    = other is ReactNoValueForKeyError &&
      this.key == other.key &&
      this.map == other.map

  override fun hashCode() = 31 * key.hashCode() + map.hashCode()
}
