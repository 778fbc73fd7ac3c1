/*
 * A closed set of session and recording errors, each a singleton object with a fixed code and
 * message. Because the class is sealed, callers can match every case exhaustively with when, and
 * each error carries a stable code through CodedException.
 */
package com.melritor.padlet.camera

import expo.modules.kotlin.exception.CodedException

/**
 * The cause defaults to null, and none of the objects below passes one, so each is a reusable
 * singleton with no underlying throwable.
 */
sealed class CameraSessionException(
    code: String,
    message: String,
    cause: Throwable? = null
) : CodedException(code, message, cause) {
    /** The session was not started */
    data object SessionNotStarted : CameraSessionException(
        "SESSION_NOT_STARTED",
        "Session has not been started"
    )

    /** A recording is already in progress */
    data object RecordingInProgress : CameraSessionException(
        "RECORDING_IN_PROGRESS",
        "Another recording is already in progress"
    )

    /** No recording is currently in progress */
    data object NoActiveRecording : CameraSessionException(
        "NO_ACTIVE_RECORDING",
        "No recording is currently in progress"
    )

    /** The recording session has already been stopped */
    data object RecordingAlreadyStopped : CameraSessionException(
        "RECORDING_ALREADY_STOPPED",
        "Recording has already been stopped"
    )

    /** An invalid recording file was provided */
    data object InvalidRecordingFile : CameraSessionException(
        "INVALID_RECORDING_FILE",
        "Invalid recording file"
    )
}
