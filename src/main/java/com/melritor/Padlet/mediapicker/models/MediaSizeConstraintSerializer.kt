/*
 * Converts MediaSizeConstraint to and from a flat record of two optional integers, maxWidth and
 * maxHeight, by passing through a private surrogate class. Serializing spreads each case's sides
 * into the two fields and leaves absent sides null. Deserializing picks the case from which sides
 * are present and positive.
 */
package com.melritor.padlet.mediapicker.models

import com.melritor.padlet.foundation.serialization.annotations.ReactUndefined
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.serializer

internal object MediaSizeConstraintSerializer : KSerializer<MediaSizeConstraint> {
    // Wire format: optional max width and height; non-positive values mean no limit on that side.
    @Serializable
    private data class Surrogate(
        @ReactUndefined val maxWidth: Int?,
        @ReactUndefined val maxHeight: Int?,
    )

    /**
     * The surrogate's descriptor is reused, so the outer format sees a plain two-field structure
     * rather than a sealed hierarchy.
     */
    override val descriptor: SerialDescriptor = Surrogate.serializer().descriptor

    override fun deserialize(decoder: Decoder): MediaSizeConstraint {
        val surrogate = decoder.decodeSerializableValue(serializer<Surrogate>())
        val maxWidth = surrogate.maxWidth
        val maxHeight = surrogate.maxHeight
        // Zero and negative values count as unset. For example, maxWidth 800 with maxHeight 0
        // yields MaxWidth(800), and both unset yields NoConstraint.
        return if (maxWidth != null && maxWidth > 0) {
            if (maxHeight != null && maxHeight > 0) {
                MediaSizeConstraint.MaxDimension(maxWidth, maxHeight)
            } else {
                MediaSizeConstraint.MaxWidth(maxWidth)
            }
        } else if (maxHeight != null && maxHeight > 0) {
            MediaSizeConstraint.MaxHeight(maxHeight)
        } else {
            MediaSizeConstraint.NoConstraint
        }
    }

    /**
     * NoConstraint encodes as two nulls. Sides are written as stored, so a non-positive width
     * reads back as no limit on that side.
     */
    override fun serialize(encoder: Encoder, value: MediaSizeConstraint) {
        val maxWidth =
            when (value) {
                is MediaSizeConstraint.MaxDimension -> value.width
                is MediaSizeConstraint.MaxWidth -> value.width
                else -> null
            }
        val maxHeight =
            when (value) {
                is MediaSizeConstraint.MaxDimension -> value.height
                is MediaSizeConstraint.MaxHeight -> value.height
                else -> null
            }
        val surrogate = Surrogate(maxWidth, maxHeight)
        encoder.encodeSerializableValue(serializer<Surrogate>(), surrogate)
    }
}
