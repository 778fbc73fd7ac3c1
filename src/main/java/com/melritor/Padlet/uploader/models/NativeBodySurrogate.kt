/*
 * Represents an upload body as one of two serializable variants, wrapping either a NativeBlob or a
 * NativeFormData.
 */
package com.melritor.padlet.uploader.models

import com.melritor.padlet.foundation.serialization.annotations.ReactClassDiscriminator
import com.melritor.padlet.foundation.serialization.annotations.ReactNestedInline
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName values blob and formData identify each subclass when serialized, so renaming them
 * changes the serialized form.
 */
@ReactClassDiscriminator(key = "nativeType")
@Serializable
internal sealed class NativeBodySurrogate {
  @Serializable
  @SerialName("blob")
  data class Blob(
      @ReactNestedInline val blob: NativeBlob,
  ) : NativeBodySurrogate()

  @Serializable
  @SerialName("formData")
  data class FormData(
      @ReactNestedInline val formData: NativeFormData,
  ) : NativeBodySurrogate()
}
