/*
 * Wraps a mutable string-keyed map of ReactValue entries so it acts as an ordinary MutableMap
 * through delegation while also being a ReactValue. toNativeValue copies each entry into a fresh
 * bridge map from the factory, recursing into nested maps and arrays with the same factory.
 */
package com.melritor.padlet.foundation.serialization

import com.facebook.react.bridge.ReadableMap
import kotlinx.serialization.Serializable

@Serializable(with = ReactMapSerializer::class)
class ReactMap(private val map: MutableMap<String, ReactValue> = mutableMapOf()) : ReactValue(),  MutableMap<String, ReactValue>  by map {

  override fun toString(): String = map.toString()

  override fun toNativeValue(reactFactory: ReactFactory): ReadableMap
    = reactFactory.createWritableMap().apply {
        map.forEach {
          when (val value = it.value) {
            is ReactNull -> this.putNull(it.key)
            is ReactBoolean -> this.putBoolean(it.key, value.value)
            is ReactString -> this.putString(it.key, value.value)
            is ReactInt -> this.putInt(it.key, value.value)
            is ReactDouble -> this.putDouble(it.key, value.value)
            is ReactMap -> this.putMap(it.key, value.toNativeValue(reactFactory))
            is ReactArray -> this.putArray(it.key, value.toNativeValue(reactFactory))
          }
        }
      }

  /**
   * Copies every entry of other into this map, so for a shared key the value from other replaces
   * the existing one.
   */
  fun merge(other: ReactMap) {
    other.map.forEach { map.put(it.key, it.value) }
  }
}
