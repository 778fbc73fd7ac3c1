/*
 * Event that reports a generation failure with the video URI and the error's class name, message
 * and stack trace.
 */
package com.melritor.padlet.videothumbnails

import android.net.Uri

class ThumbnailGenerationErrorEvent(
    error: Throwable,
    videoUri: Uri
) : VideoThumbnailsEvent() {
    override val eventName = "onThumbnailGenerationError"

    /**
     * In the nested map, name and message may be null.
     */
    override val payload = mapOf(
        "videoUri" to videoUri.toString(),
        "error" to mapOf(
            "name" to error::class.simpleName,
            "message" to error.message,
            "stack" to error.stackTraceToString()
        )
    )

    companion object
}
