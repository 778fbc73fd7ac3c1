/*
 * Reads and writes VideoQuality as a lowercase string and rejects unknown strings with
 * ReactInvalidValueError.
 */
package com.melritor.padlet.mediapicker.models

import com.melritor.padlet.foundation.serialization.ReactInvalidValueError
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object VideoQualitySerializer : KSerializer<VideoQuality> {
    override val descriptor =
        PrimitiveSerialDescriptor("VideoQuality", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): VideoQuality {
        val raw = decoder.decodeString()
        // Matching is exact and case-sensitive. "medium" has no case of its own and folds into
        // LOW, so after a round trip it comes back as "low".
        return when (raw) {
            "low", "medium" -> VideoQuality.LOW
            "high" -> VideoQuality.HIGH
            else -> throw ReactInvalidValueError(raw, "Unrecognized video quality: $raw")
        }
    }

    override fun serialize(encoder: Encoder, value: VideoQuality) {
        // Only "low" and "high" are ever written.
        val raw = when (value) {
            VideoQuality.LOW -> "low"
            VideoQuality.HIGH -> "high"
        }
        encoder.encodeString(raw)
    }
}
