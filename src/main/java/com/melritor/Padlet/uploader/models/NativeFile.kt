/*
 * Serializable file description; the URI goes through UriSerializer and contentType is written
 * under the name type.
 */
package com.melritor.padlet.uploader.models

import android.net.Uri
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NativeFile(
    @Serializable(with = UriSerializer::class) val uri: Uri,
    val name: String,
    val size: Long,
    @SerialName("type") val contentType: String,
)
