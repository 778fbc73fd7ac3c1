/*
 * Serializes any ReactValue by handing it to the serializer for its concrete subtype. Decoding
 * asks a ReactTypeDecoder for the bridge type of the current value and picks the subtype from that
 * type, while encoding picks by the runtime class of the value.
 */
package com.melritor.padlet.foundation.serialization

import com.facebook.react.bridge.ReadableType
import com.melritor.padlet.foundation.serialization.decoding.ReactTypeDecoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ReactValueSerializer : KSerializer<ReactValue> {
  override val descriptor = buildClassSerialDescriptor("ReactValue")

  /**
   * Other decoder kinds raise ReactUnknownError, because the bridge type can only be read from a
   * ReactTypeDecoder.
   */
  override fun deserialize(decoder: Decoder) = when {
    decoder !is ReactTypeDecoder -> throw ReactUnknownError
    else -> when (decoder.decodeType()) {
        ReadableType.Null -> ReactNull
        ReadableType.Boolean -> decoder.decodeSerializableValue(ReactBooleanSerializer)
        ReadableType.String -> decoder.decodeSerializableValue(ReactStringSerializer)
        ReadableType.Number -> {
          // The number is read both as a double and as an int, and the two are compared: for 3.0,
          // int 3 gives 3.0, which is equal, so the result is ReactInt(3); for 2.5, if decodeInt
          // yields 2, that gives 2.0, which is unequal, so the result is ReactDouble(2.5).
          val double = decoder.decodeDouble()
          val int = decoder.decodeInt()
          // whole numbers become ReactInt, everything else ReactDouble
          when (int.toDouble()) {
            double -> ReactInt(int)
            else -> ReactDouble(double)
          }
        }
        ReadableType.Map -> decoder.decodeSerializableValue(ReactMapSerializer)
        ReadableType.Array -> decoder.decodeSerializableValue(ReactArraySerializer)
    }
  }

  override fun serialize(encoder: Encoder, value: ReactValue) {
    when(value) {
      is ReactNull -> encoder.encodeSerializableValue(ReactNullSerializer, value)
      is ReactBoolean -> encoder.encodeSerializableValue(ReactBooleanSerializer, value)
      is ReactString -> encoder.encodeSerializableValue(ReactStringSerializer, value)
      is ReactInt -> encoder.encodeSerializableValue(ReactIntSerializer, value)
      is ReactDouble -> encoder.encodeSerializableValue(ReactDoubleSerializer, value)
      is ReactMap -> encoder.encodeSerializableValue(ReactMapSerializer, value)
      is ReactArray -> encoder.encodeSerializableValue(ReactArraySerializer, value)
    }
  }
}
