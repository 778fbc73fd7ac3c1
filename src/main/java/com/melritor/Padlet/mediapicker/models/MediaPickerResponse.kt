/*
 * A picker result that is either a cancel marker or a success record with the chosen item's uri,
 * name, size, dimensions and type. Each case is tagged by its SerialName, cancel or success.
 */
package com.melritor.padlet.mediapicker.models

import com.melritor.padlet.foundation.serialization.annotations.ReactUndefined
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class MediaPickerResponse {
    @Serializable
    @SerialName("cancel")
    object Cancel : MediaPickerResponse()

    @Serializable
    @SerialName("success")
    data class Success(
        @ReactUndefined
        val base64: String?,
        val uri: String,
        val width: Int,
        val height: Int,
        val fileSize: Long,
        @SerialName("fileType")
        val mimeType: String,
        val fileName: String,
    ) : MediaPickerResponse()
}
