/*
 * Lets a module send any thumbnail event under its own name and payload.
 */
@file:JvmName("VideoThumbnailsEventKt")

package com.melritor.padlet.videothumbnails

import expo.modules.kotlin.modules.Module

fun Module.sendEvent(event: VideoThumbnailsEvent) {
    this.sendEvent(event.eventName, event.payload)
}
