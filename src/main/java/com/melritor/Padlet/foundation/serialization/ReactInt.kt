/*
 * Wraps an Int as a ReactValue that is passed unchanged to React Native, with equality and hashing
 * based on the wrapped value.
 */
package com.melritor.padlet.foundation.serialization

import kotlinx.serialization.Serializable

@Serializable(with = ReactIntSerializer::class)
public class ReactInt public constructor(public val value: Int) : ReactValue() {
  override fun toNativeValue(reactFactory: ReactFactory): Int  = value
  override fun toString(): String = value.toString()

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ReactInt) return false

    if (value.compareTo(other.value) != 0) return false

    return true
  }

  override fun hashCode(): Int {
    // The value serves as its own hash, so equal ints always hash alike.
    return value
  }
}
