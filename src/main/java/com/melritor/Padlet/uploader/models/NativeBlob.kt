/*
 * Serializable record of a Uri, start byte and length, with the Uri encoded through UriSerializer.
 */
package com.melritor.padlet.uploader.models

import android.net.Uri
import kotlinx.serialization.Serializable

@Serializable
data class NativeBlob(
    @Serializable(with = UriSerializer::class)
    val uri: Uri,
    val startByte: Long,
    val length: Int,
)
