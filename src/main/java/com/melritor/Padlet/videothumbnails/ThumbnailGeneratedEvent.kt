/*
 * Event for one finished thumbnail, whose payload is the image's toMap entries plus the video URI
 * as a string.
 */
package com.melritor.padlet.videothumbnails

import android.net.Uri

class ThumbnailGeneratedEvent(
    image: GeneratedVideoThumbnailImage,
    videoUri: Uri
) : VideoThumbnailsEvent() {
    override val eventName = "onThumbnailGenerated"

    override val payload = image.toMap() + mapOf(
        "videoUri" to videoUri.toString()
    )

    companion object
}
