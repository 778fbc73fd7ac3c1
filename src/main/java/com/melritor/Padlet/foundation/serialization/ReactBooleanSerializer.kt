/*
 * Serializes ReactBoolean as a bare boolean primitive: encoding writes the wrapped value, and
 * decoding reads one boolean and wraps it in a new ReactBoolean.
 */
package com.melritor.padlet.foundation.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

public object ReactBooleanSerializer : KSerializer<ReactBoolean> {
  /**
   * The kind is declared BOOLEAN, as values are read and written through decodeBoolean and
   * encodeBoolean.
   */
  override val descriptor: SerialDescriptor =
    PrimitiveSerialDescriptor("ReactBoolean", PrimitiveKind.BOOLEAN)

  override fun deserialize(decoder: Decoder): ReactBoolean =
    ReactBoolean(decoder.decodeBoolean())

  override fun serialize(encoder: Encoder, value: ReactBoolean): Unit =
    encoder.encodeBoolean(value.value)
}
