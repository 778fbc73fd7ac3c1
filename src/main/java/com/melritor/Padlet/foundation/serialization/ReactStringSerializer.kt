/*
 * Maps ReactString to a primitive string kind, so it is read and written as a plain string.
 */
package com.melritor.padlet.foundation.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ReactStringSerializer : KSerializer<ReactString> {
  override val descriptor = PrimitiveSerialDescriptor("ReactString", PrimitiveKind.STRING)
  /**
   * Unlike ReactNullSerializer, this works with any decoder and makes no type check before
   * decodeString.
   */
  override fun deserialize(decoder: Decoder): ReactString = ReactString(decoder.decodeString())
  override fun serialize(encoder: Encoder, value: ReactString) = encoder.encodeString(value.value)
}
