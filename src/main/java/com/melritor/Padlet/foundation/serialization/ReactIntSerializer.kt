package com.melritor.padlet.foundation.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

public object ReactIntSerializer : KSerializer<ReactInt> {
  /**
   * The kind is declared INT, as values are read and written as ints through decodeInt and
   * encodeInt.
   */
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
    "ReactInt",
    PrimitiveKind.INT
  )

  override fun deserialize(decoder: Decoder): ReactInt = ReactInt(decoder.decodeInt())
  override fun serialize(encoder: Encoder, value: ReactInt): Unit = encoder.encodeInt(value.value)
}
