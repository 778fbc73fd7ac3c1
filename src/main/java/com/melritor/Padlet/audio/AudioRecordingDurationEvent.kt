/*
 * Serializable event that pairs a session UUID with a duration.
 */
package com.melritor.padlet.audio

import com.melritor.padlet.foundation.serialization.utilities.UUIDSerializer
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Both fields keep their property names when serialized.
 */
@Serializable
data class AudioRecordingDurationEvent(
    @Serializable(with = UUIDSerializer::class)
    val sessionId: UUID,
    val duration: Float
)
