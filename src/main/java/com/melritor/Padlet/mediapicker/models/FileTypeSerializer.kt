/*
 * Serializes a FileType as a single string primitive holding its MIME type, so the extension never
 * reaches the encoded output.
 */
package com.melritor.padlet.mediapicker.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object FileTypeSerializer : KSerializer<FileType> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(
            "FileType",
            PrimitiveKind.STRING,
        )

    /**
     * Turns a [FileType] into a MIME type string. The file extension is not included.
     */
    override fun serialize(
        encoder: Encoder,
        value: FileType,
    ) {
        // Dropping the extension matches FileType equality, which also looks only at the MIME
        // type.
        encoder.encodeString(value.mimeType)
    }

    override fun deserialize(decoder: Decoder): FileType {
        TODO("Deserialization of file type is not yet supported")
    }
}
