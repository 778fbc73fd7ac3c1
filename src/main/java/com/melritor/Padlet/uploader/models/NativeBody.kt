/*
 * Models a body as one of four cases (null, plain text, a blob or form data), with
 * NativeBodySerializer handling its encoding.
 */
package com.melritor.padlet.uploader.models

import kotlinx.serialization.Serializable

@Serializable(NativeBodySerializer::class)
sealed class NativeBody {
    object Null : NativeBody()
    data class String(val content: kotlin.String) : NativeBody()
    data class Blob(val blob: NativeBlob) : NativeBody()
    data class FormData(val formData: NativeFormData) : NativeBody()
}
