/*
 * Serializes java.util.UUID for kotlinx.serialization as a plain string. serialize writes the
 * UUID's toString form, and deserialize parses that form back into an equal UUID.
 */
package com.melritor.padlet.foundation.serialization.utilities

import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object UUIDSerializer : KSerializer<UUID> {
    /**
     * A UUID is stored as its string form.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(serialName = "UUID", kind = PrimitiveKind.STRING)

    /**
     * UUID.fromString throws IllegalArgumentException for text that is not a UUID, so a malformed
     * value makes decoding fail instead of producing some default.
     */
    override fun deserialize(decoder: Decoder): UUID = UUID.fromString(decoder.decodeString())

    /**
     * toString gives the lowercase 8-4-4-4-12 hex form, which deserialize reads back.
     */
    override fun serialize(encoder: Encoder, value: UUID) = encoder.encodeString(value.toString())
}
