/*
 * Holds one recording as a serializable value. The UUID and Uri go through custom serializers, and
 * fileUri and fileSize are written under the names "uri" and "size".
 */
package com.melritor.padlet.audio

import android.net.Uri
import com.melritor.padlet.foundation.serialization.utilities.UUIDSerializer
import com.melritor.padlet.foundation.serialization.utilities.UriSerializer
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * base64 may be null, so a recording can carry only its file reference.
 */
@Serializable
data class AudioRecording(
    @Serializable(with = UUIDSerializer::class)
    val sessionId: UUID,
    val duration: Float,
    val base64: String?,
    @SerialName("uri") @Serializable(with = UriSerializer::class)
    val fileUri: Uri,
    @SerialName("size") val fileSize: Long,
    val mimeType: String,
)
