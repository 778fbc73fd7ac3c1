/*
 * Holds a string that converts to the raw String for the bridge; equality and hash depend on that
 * string alone.
 */
package com.melritor.padlet.foundation.serialization

import kotlinx.serialization.Serializable

@Serializable(with = ReactStringSerializer::class)
class ReactString(val value: String) : ReactValue() {

  override fun toNativeValue(reactFactory: ReactFactory) = value
  override fun toString(): String = value

  override fun equals(other: Any?)
    = other is ReactString && this.value == other.value

  override fun hashCode(): Int = value.hashCode()
}
