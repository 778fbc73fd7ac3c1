/*
 * Defines the recorder's rejection errors, each passing a fixed code string and a message to
 * BaseReactError; all three subclasses share the ReactError name AudioRecorderError, so callers
 * tell them apart by code.
 */
package com.melritor.padlet.audio

import com.melritor.padlet.foundation.promise.BaseReactError
import com.melritor.padlet.foundation.promise.ReactError
import java.util.UUID

sealed class AudioRecorderError(
    code: String,
    message: String,
) : BaseReactError(code, message) {
    /**
     * The message embeds the session id that was not found.
     */
    @ReactError(name = "AudioRecorderError")
    class SessionNotFound(sessionId: UUID) :
        AudioRecorderError("session_not_found", "No active session with id $sessionId found")

    @ReactError(name = "AudioRecorderError")
    class InvalidState(message: String) : AudioRecorderError("invalid_state", message)

    @ReactError(name = "AudioRecorderError")
    class CapabilityUnsupported(message: String) :
        AudioRecorderError("capability_unsupported", message)
}
