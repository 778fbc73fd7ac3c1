/*
 * Serializes ReactArray as a list of ReactValue elements, delegating each element to the
 * ReactValue serializer and wrapping the decoded list in a new ReactArray.
 */
package com.melritor.padlet.foundation.serialization

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.listSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.serializer

@OptIn(ExperimentalSerializationApi::class)
public object ReactArraySerializer : KSerializer<ReactArray> {
  /**
   * The element descriptor is taken from ReactValueSerializer, so the array is described as a list
   * of those values.
   */
  override val descriptor: SerialDescriptor = listSerialDescriptor(ReactValueSerializer.descriptor)

  override fun deserialize(decoder: Decoder): ReactArray = ReactArray(
    decoder.decodeSerializableValue(
      serializer<MutableList<ReactValue>>()
    )
  )

  /**
   * The ReactArray itself is passed as the list value, which works because it implements
   * MutableList.
   */
  override fun serialize(encoder: Encoder, value: ReactArray): Unit =
    encoder.encodeSerializableValue(
      ListSerializer(serializer<ReactValue>()),
      value
    )
}
