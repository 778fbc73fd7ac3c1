/*
 * Describes a picker failure as a code and a message that go to BaseReactError and are exposed to
 * React under the name MediaPickerError. Equality, hashing and the text form all depend on just
 * those two strings.
 */
package com.melritor.padlet.mediapicker.models

import com.melritor.padlet.foundation.promise.BaseReactError
import com.melritor.padlet.foundation.promise.ReactError

@ReactError(name = "MediaPickerError")
class MediaPickerError(
    override val code: String,
    override val message: String,
) : BaseReactError(code, message) {
    /**
     * Compares by value, so a freshly built error with the same code and message equals
     * cameraUnavailable.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MediaPickerError) return false

        return code == other.code && message == other.message
    }

    override fun hashCode(): Int {
        var result = code.hashCode()
        result = 31 * result + message.hashCode()
        return result
    }

    override fun toString(): String {
        return "MediaPickerError(code=$code, message=$message)"
    }

    companion object {
        val cameraUnavailable = MediaPickerError("camera_unavailable", "No camera available on this device")
        val permissionDenied = MediaPickerError("permission_denied", "Permission to access camera was denied")

        /**
         * Always uses the code "other". A null message falls back to "An error occurred".
         */
        fun other(message: String?): MediaPickerError {
            return MediaPickerError("other", message ?: "An error occurred")
        }
    }
}
