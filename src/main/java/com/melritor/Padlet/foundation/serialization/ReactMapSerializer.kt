/*
 * Serializes ReactMap as a map from string keys to ReactValue entries, with each entry handled by
 * ReactValueSerializer.
 */
package com.melritor.padlet.foundation.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.mapSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.serializer

object ReactMapSerializer : KSerializer<ReactMap> {
  override val descriptor = mapSerialDescriptor(String.serializer().descriptor, ReactValueSerializer.descriptor)
  /**
   * Decodes into a plain mutable map, whose values resolve to ReactValueSerializer through
   * ReactValue's annotation, then wraps that map as the ReactMap's backing store.
   */
  override fun deserialize(decoder: Decoder): ReactMap = decoder.decodeSerializableValue(
    serializer<MutableMap<String, ReactValue>>()
  ).let { ReactMap(it) }
  /**
   * ReactMap is itself a Map, so it can be passed straight to MapSerializer.
   */
  override fun serialize(encoder: Encoder, value: ReactMap) = encoder.encodeSerializableValue(
    MapSerializer(serializer<String>(), serializer<ReactValue>()),
    value
  )
}
