/*
 * Serializes an Android Uri as a primitive string. Encoding writes Uri.toString() and decoding
 * passes the string to Uri.parse, so a value travels only in its string form.
 */
package com.melritor.padlet.foundation.serialization.utilities

import android.net.Uri
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object UriSerializer : KSerializer<Uri> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(serialName = "Uri", kind = PrimitiveKind.STRING)

    /**
     * Uri.parse does not check the string, so any decoded text yields a Uri.
     */
    override fun deserialize(decoder: Decoder): Uri = Uri.parse(decoder.decodeString())

    override fun serialize(encoder: Encoder, value: Uri) = encoder.encodeString(value.toString())
}
