/*
 * Converts NativeHeaders to and from a wrapper object whose single field, headers, holds a plain
 * string map. On decoding, every pair goes back in through put.
 */
package com.melritor.padlet.uploader.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object NativeHeadersSerializer : KSerializer<NativeHeaders> {
    @Serializable
    private data class HeadersSurrogate(val headers: Map<String, String>)

    override val descriptor: SerialDescriptor = HeadersSurrogate.serializer().descriptor

    override fun serialize(encoder: Encoder, value: NativeHeaders) {
        // The NativeHeaders itself is passed as the map, so the written keys use the stored
        // spellings.
        encoder.encodeSerializableValue(serializer<HeadersSurrogate>(), HeadersSurrogate(value))
    }

    override fun deserialize(decoder: Decoder): NativeHeaders {
        val surrogate = decoder.decodeSerializableValue(serializer<HeadersSurrogate>())
        val nativeHeaders = NativeHeaders()
        // Keys that differ only in case collapse into one entry, and the last one read wins.
        surrogate.headers.forEach { (key, value) ->
            nativeHeaders.put(key, value)
        }
        return nativeHeaders
    }
}
