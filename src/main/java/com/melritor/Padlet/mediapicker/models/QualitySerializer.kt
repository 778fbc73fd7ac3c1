/*
 * Maps a photo quality held as an integer percentage to a fractional double on the wire, and back
 * again.
 */
package com.melritor.padlet.mediapicker.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlin.math.roundToInt

internal object QualitySerializer : KSerializer<Int> {
    override val descriptor =
        PrimitiveSerialDescriptor("MediaPickerPhotoQuality", PrimitiveKind.DOUBLE)

    override fun deserialize(decoder: Decoder): Int {
        val value = decoder.decodeDouble()
        // Rounds to the nearest integer, so 0.5 becomes 50 and 0.804 becomes 80. Values outside 0
        // to 1 are scaled the same way.
        return (value * 100.0).roundToInt()
    }

    override fun serialize(encoder: Encoder, value: Int) {
        // Dividing by 100 reverses the scaling, so 75 is written as 0.75.
        val normalized = value.toDouble() / 100.0
        encoder.encodeDouble(normalized)
    }
}
