/*
 * Reads and writes ReactNull, accepting input only from a ReactTypeDecoder whose current type is
 * Null, and writes it back as an encoded null.
 */
package com.melritor.padlet.foundation.serialization

import com.facebook.react.bridge.ReadableType
import com.melritor.padlet.foundation.serialization.decoding.ReactTypeDecoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ReactNullSerializer : KSerializer<ReactNull> {
  override val descriptor = buildClassSerialDescriptor("ReactNull")

  /**
   * Any other decoder raises ReactUnknownError, and a non-null type raises ReactInvalidValueError
   * naming the decoder's current value.
   */
  override fun deserialize(decoder: Decoder) = when {
    decoder !is ReactTypeDecoder -> throw ReactUnknownError
    decoder.decodeType() != ReadableType.Null -> throw ReactInvalidValueError(
      decoder.currentValue,
      "Value ${decoder.currentValue} is not null"
    )
    else -> ReactNull
  }

  override fun serialize(encoder: Encoder, value: ReactNull) = encoder.encodeNull()
}
