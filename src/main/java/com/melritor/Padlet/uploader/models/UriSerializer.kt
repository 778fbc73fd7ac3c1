/*
 * Lets kotlinx serialization read and write an Android Uri as a plain string, as the primitive
 * STRING descriptor declares. Decoding parses the text and reports any exception as
 * ReactInvalidValueError, which carries the raw input. Encoding writes the Uri's toString form.
 */
package com.melritor.padlet.uploader.models

import android.net.Uri
import com.melritor.padlet.foundation.serialization.ReactInvalidValueError
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object UriSerializer : KSerializer<Uri> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Uri", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): Uri {
        val uri = decoder.decodeString()
        return try {
            Uri.parse(uri)
        } catch (e: Exception) {
            throw ReactInvalidValueError(uri, "$uri is not a valid URI string")
        }
    }

    override fun serialize(encoder: Encoder, value: Uri) {
        encoder.encodeString(value.toString())
    }
}
