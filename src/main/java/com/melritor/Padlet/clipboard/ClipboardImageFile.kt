/*
 * Serializable clipboard image file details; UriSerializer encodes the URI, and mimeType is stored
 * under the key type.
 */
package com.melritor.padlet.clipboard

import android.net.Uri
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ClipboardImageFile(
    @Serializable(with = UriSerializer::class)
    val uri: Uri,
    val name: String,
    val size: Int,
    @SerialName("type")
    val mimeType: String,
)
