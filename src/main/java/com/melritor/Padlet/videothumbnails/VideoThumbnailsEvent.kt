/*
 * Base for thumbnail events, each giving an event name and a payload map.
 *
 * Lets a module send any thumbnail event under its own name and payload.
 */
package com.melritor.padlet.videothumbnails

import expo.modules.kotlin.modules.Module

sealed class VideoThumbnailsEvent {
    abstract val eventName: String
    abstract val payload: Map<String, Any?>
}

fun Module.sendEvent(event: VideoThumbnailsEvent) {
    this.sendEvent(event.eventName, event.payload)
}
