/*
 * Maps MediaPickerMediaType to and from the names photo, video, photoAndVideo and files by routing
 * through a private enum. The wire format is therefore that enum's serial names. Decoding turns
 * the decoded enum entry into the matching companion instance, and encoding does the reverse.
 */
package com.melritor.padlet.mediapicker.models

import com.melritor.padlet.foundation.serialization.ReactInvalidValueError
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object MediaPickerMediaTypeSerializer : KSerializer<MediaPickerMediaType> {
    @Serializable
    private enum class Surrogate {
        @SerialName("photo")
        PHOTO,

        @SerialName("video")
        VIDEO,

        @SerialName("photoAndVideo")
        PHOTO_AND_VIDEO,

        @SerialName("files")
        FILES,
    }

    /**
     * Reuses the enum's descriptor so the declared schema matches what serialize writes.
     */
    override val descriptor: SerialDescriptor = Surrogate.serializer().descriptor

    override fun deserialize(decoder: Decoder): MediaPickerMediaType {
        // The when covers every enum entry with no else. An unknown string fails inside the enum's
        // own decoding before this mapping runs.
        return when (decoder.decodeSerializableValue(Surrogate.serializer())) {
            Surrogate.PHOTO -> MediaPickerMediaType.PHOTO
            Surrogate.VIDEO -> MediaPickerMediaType.VIDEO
            Surrogate.PHOTO_AND_VIDEO -> MediaPickerMediaType.PHOTO_AND_VIDEO
            Surrogate.FILES -> MediaPickerMediaType.FILES
        }
    }

    override fun serialize(encoder: Encoder, value: MediaPickerMediaType) {
        val surrogate =
            when (value) {
                MediaPickerMediaType.PHOTO -> Surrogate.PHOTO
                MediaPickerMediaType.VIDEO -> Surrogate.VIDEO
                MediaPickerMediaType.PHOTO_AND_VIDEO -> Surrogate.PHOTO_AND_VIDEO
                MediaPickerMediaType.FILES -> Surrogate.FILES
                else ->
                    throw ReactInvalidValueError(
                        value,
                        "Media type with raw value ${value.rawValue} is not supported",
                    )
            }

        encoder.encodeSerializableValue(Surrogate.serializer(), surrogate)
    }
}
