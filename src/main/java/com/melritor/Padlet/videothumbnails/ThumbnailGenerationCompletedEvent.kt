/*
 * Event sent when generation ends, carrying the video URI string and whether the run was canceled.
 */
package com.melritor.padlet.videothumbnails

import android.net.Uri

class ThumbnailGenerationCompletedEvent(
    videoUri: Uri,
    canceled: Boolean
) : VideoThumbnailsEvent() {
    override val eventName = "onThumbnailGenerationCompleted"

    override val payload = mapOf(
        "videoUri" to videoUri.toString(),
        "canceled" to canceled
    )

    companion object
}
