/*
 * Wraps a Boolean as a ReactValue that is passed unchanged to React Native, with equality and
 * hashing based only on the wrapped value.
 */
package com.melritor.padlet.foundation.serialization

import kotlinx.serialization.Serializable

@Serializable(with = ReactBooleanSerializer::class)
public class ReactBoolean public constructor(public val value: Boolean) : ReactValue() {
  override fun toNativeValue(reactFactory: ReactFactory): Boolean = value
  override fun toString(): String = value.toString()

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ReactBoolean) return false

    if (value != other.value) return false

    return true
  }

  override fun hashCode(): Int {
    // true hashes to 1 and false to 0.
    return if (value) 1 else 0
  }
}
