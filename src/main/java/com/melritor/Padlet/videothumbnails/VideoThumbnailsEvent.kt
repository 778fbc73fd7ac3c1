/*
 * Base for thumbnail events, each giving an event name and a payload map.
 */
package com.melritor.padlet.videothumbnails

sealed class VideoThumbnailsEvent {
    abstract val eventName: String
    abstract val payload: Map<String, Any?>
}
