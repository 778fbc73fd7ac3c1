/*
 * Wraps a mutable list as a ReactValue that is also a MutableList, delegating list operations to
 * it, and converts it into a React Native array.
 */
package com.melritor.padlet.foundation.serialization

import com.facebook.react.bridge.ReadableArray
import kotlinx.serialization.Serializable

@Serializable(with = ReactArraySerializer::class)
public class ReactArray public constructor(
  private val list: MutableList<ReactValue> = mutableListOf()
) : ReactValue(), MutableList<ReactValue> by list {

  public override fun toString(): String = list.toString()

  /**
   * Appends ReactNull until the requested size is reached, so 3 on a one-element list adds two
   * nulls; a smaller size changes nothing.
   */
  public fun ensureSize(size: Int): Unit {
    while (size > this.size) {
      this.list += ReactNull
    }
  }

  override fun toNativeValue(reactFactory: ReactFactory): ReadableArray =
    reactFactory.createWritableArray().apply {
      this@ReactArray.list.forEach {
        // Nested maps and arrays are converted recursively with the same factory.
        when (it) {
          is ReactNull -> pushNull()
          is ReactBoolean -> pushBoolean(it.value)
          is ReactString -> pushString(it.value)
          is ReactInt -> pushInt(it.value)
          is ReactDouble -> pushDouble(it.value)
          is ReactMap -> pushMap(it.toNativeValue(reactFactory))
          is ReactArray -> pushArray(it.toNativeValue(reactFactory))
        }
      }
    }
}
