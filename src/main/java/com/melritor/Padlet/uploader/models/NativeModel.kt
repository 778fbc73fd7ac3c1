/*
 * Wraps five kinds of native values in one sealed type so kotlinx.serialization can encode and
 * decode them polymorphically. Each variant carries a single payload and is identified by its
 * SerialName, such as "file" or "formData".
 */
package com.melritor.padlet.uploader.models

import com.melritor.padlet.foundation.serialization.annotations.ReactClassDiscriminator
import com.melritor.padlet.foundation.serialization.annotations.ReactNestedInline
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@ReactClassDiscriminator("nativeType") @Serializable
sealed class NativeModel {
    @Serializable
    @SerialName("file")
    data class File(@ReactNestedInline val file: NativeFile) : NativeModel()

    @Serializable
    @SerialName("blob")
    data class Blob(@ReactNestedInline val blob: NativeBlob) : NativeModel()

    @Serializable
    @SerialName("response")
    data class Response(@ReactNestedInline val response: NativeResponse) : NativeModel()

    /**
     * Headers is the only variant whose payload is given an explicit serializer,
     * NativeHeadersSerializer.
     */
    @Serializable
    @SerialName("headers")
    data class Headers(
        @ReactNestedInline
        @Serializable(with = NativeHeadersSerializer::class)
        val headers: NativeHeaders
    ) : NativeModel()

    @Serializable
    @SerialName("formData")
    data class FormData(@ReactNestedInline val formData: NativeFormData) : NativeModel()
}
