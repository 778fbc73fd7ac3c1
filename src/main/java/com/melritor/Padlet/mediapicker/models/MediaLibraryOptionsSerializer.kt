/*
 * Converts MediaLibraryOptions to and from its surrogate type. It reuses the surrogate's
 * descriptor, so the encoded shape is exactly the surrogate's.
 */
package com.melritor.padlet.mediapicker.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.serializer

internal object MediaLibraryOptionsSerializer : KSerializer<MediaLibraryOptions> {
    override val descriptor: SerialDescriptor = MediaLibraryOptionsSurrogate.serializer().descriptor

    override fun serialize(
        encoder: Encoder,
        value: MediaLibraryOptions,
    ) {
        // The model is turned into a surrogate first, and the surrogate's serializer then writes
        // it.
        val surrogate = MediaLibraryOptionsSurrogate.from(value)
        encoder.encodeSerializableValue(serializer<MediaLibraryOptionsSurrogate>(), surrogate)
    }

    override fun deserialize(decoder: Decoder): MediaLibraryOptions {
        val surrogate = decoder.decodeSerializableValue(MediaLibraryOptionsSurrogate.serializer())
        // Decoding copies the three surrogate fields straight into a new model.
        return MediaLibraryOptions(
            mediaType = surrogate.mediaType,
            photoOptions = surrogate.photoOptions,
            videoOptions = surrogate.videoOptions,
        )
    }
}
