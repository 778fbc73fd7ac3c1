package com.melritor.padlet.audio

import android.net.Uri
import com.melritor.padlet.foundation.serialization.utilities.UriSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Audio file identifying details
 */
@kotlinx.serialization.Serializable
data class AudioRecordingFile(
    @Serializable(with = UriSerializer::class)
    @SerialName("uri")
    val fileUri: Uri,
    val duration: Float,
    @SerialName("size")
    val fileSize: Long,
    val mimeType: String,
)
