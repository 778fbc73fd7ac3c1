/*
 * Wraps a Double as a ReactValue that is passed unchanged to React Native, with equality and
 * hashing based on the wrapped value.
 */
package com.melritor.padlet.foundation.serialization

import kotlinx.serialization.Serializable

@Serializable(with = ReactDoubleSerializer::class)
public class ReactDouble public constructor(public val value: Double) : ReactValue() {
  override fun toNativeValue(reactFactory: ReactFactory): Double = value
  override fun toString(): String = value.toString()

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ReactDouble) return false

    // compareTo treats NaN as equal to NaN and 0.0 as unequal to -0.0, which keeps equality
    // consistent with Double.hashCode.
    if (value.compareTo(other.value) != 0) return false

    return true
  }


  override fun hashCode(): Int {
    return value.hashCode()
  }
}
