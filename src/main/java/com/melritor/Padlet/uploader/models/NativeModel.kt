package com.melritor.padlet.uploader.models

import com.melritor.padlet.foundation.serialization.annotations.ReactClassDiscriminator
import com.melritor.padlet.foundation.serialization.annotations.ReactNestedInline
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each subclass is tagged in a "nativeType" field by its SerialName, so renaming a SerialName
 * changes the wire value the other side must match.
 */
@ReactClassDiscriminator("nativeType") @Serializable
sealed class NativeModel {
    /**
     * The wrapped value is inlined beside the "nativeType" tag rather than nested.
     */
    @ReactNestedInline
    @Serializable
    @SerialName("file")
    data class File(val file: NativeFile) : NativeModel()

    @ReactNestedInline
    @Serializable
    @SerialName("blob")
    data class Blob(val blob: NativeBlob) : NativeModel()

    @ReactNestedInline
    @Serializable
    @SerialName("response")
    data class Response(val response: NativeResponse) : NativeModel()

    @ReactNestedInline
    @Serializable
    @SerialName("headers")
    data class Headers(
        @Serializable(with = NativeHeadersSerializer::class)
        val headers: NativeHeaders
    ) : NativeModel()

    @ReactNestedInline
    @Serializable
    @SerialName("formData")
    data class FormData(val formData: NativeFormData) : NativeModel()
}
