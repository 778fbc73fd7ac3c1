/*
 * Singleton for a JavaScript null that converts to a Kotlin null and prints as "null".
 */
package com.melritor.padlet.foundation.serialization

import kotlinx.serialization.Serializable

@Serializable(with = ReactNullSerializer::class)
object ReactNull : ReactValue() {
  override fun toNativeValue(reactFactory: ReactFactory): Any? = null
  override fun toString(): String = "null"
}
