/*
 * Converts NativeBody to and from serialized form: null and plain strings map directly, while the
 * blob and form-data cases go through NativeBodySurrogate. Decoding reads the incoming
 * ReadableType before the value, so it needs a ReactTypeDecoder.
 */
package com.melritor.padlet.uploader.models

import com.facebook.react.bridge.ReadableType
import com.melritor.padlet.foundation.serialization.ReactUnknownError
import com.melritor.padlet.foundation.serialization.decoding.ReactTypeDecoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.serializer

object NativeBodySerializer : KSerializer<NativeBody> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("NativeBody")

    override fun deserialize(decoder: Decoder): NativeBody {
        // Any other decoder fails with ReactUnknownError, because the case is chosen from the
        // peeked type.
        val reactDecoder = decoder as? ReactTypeDecoder ?: throw ReactUnknownError
        // Null and String come straight from the peeked type; every other type is decoded as a
        // surrogate whose subtype picks Blob or FormData.
        return when (reactDecoder.decodeType()) {
            ReadableType.Null -> NativeBody.Null
            ReadableType.String -> NativeBody.String(decoder.decodeString())
            else -> when (val surrogate = decoder.decodeSerializableValue(serializer<NativeBodySurrogate>())) {
                is NativeBodySurrogate.Blob -> NativeBody.Blob(surrogate.blob)
                is NativeBodySurrogate.FormData -> NativeBody.FormData(surrogate.formData)
            }
        }
    }

    /**
     * Encoding mirrors decoding: the Blob and FormData cases are rewrapped in the surrogate so its
     * serializer writes them.
     */
    override fun serialize(encoder: Encoder, value: NativeBody) {
        when (value) {
            is NativeBody.Null -> encoder.encodeNull()
            is NativeBody.String -> encoder.encodeString(value.content)
            is NativeBody.Blob -> {
                val surrogate = NativeBodySurrogate
                    .Blob(blob = value.blob)

                encoder.encodeSerializableValue(serializer<NativeBodySurrogate>(), surrogate)
            }

            is NativeBody.FormData -> {
                val surrogate = NativeBodySurrogate
                    .FormData(formData = value.formData)

                encoder.encodeSerializableValue(serializer<NativeBodySurrogate>(), surrogate)
            }
        }
    }
}
