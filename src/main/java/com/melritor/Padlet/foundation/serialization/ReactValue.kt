/*
 * Sealed root of the bridge value types; each subtype converts itself to a native value through
 * the factory.
 */
package com.melritor.padlet.foundation.serialization

import kotlinx.serialization.Serializable

@Serializable(with = ReactValueSerializer::class)
sealed class ReactValue {
  abstract fun toNativeValue(reactFactory: ReactFactory): Any?
}
