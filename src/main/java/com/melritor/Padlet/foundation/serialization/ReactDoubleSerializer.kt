package com.melritor.padlet.foundation.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

public object ReactDoubleSerializer : KSerializer<ReactDouble> {
  /**
   * The kind is declared DOUBLE, as values are read and written as doubles through
   * decodeDouble and encodeDouble.
   */
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
    "ReactDouble",
    PrimitiveKind.DOUBLE
  )

  override fun deserialize(decoder: Decoder): ReactDouble = ReactDouble(decoder.decodeDouble())
  override fun serialize(encoder: Encoder, value: ReactDouble): Unit = encoder.encodeDouble(value.value)
}
