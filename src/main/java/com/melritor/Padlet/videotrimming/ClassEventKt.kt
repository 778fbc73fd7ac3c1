/*
 * Emits a ClassEvent on the JavaScript thread, and silently drops it when appContext is null.
 */
@file:JvmName("ClassEventKt")

package com.melritor.padlet.videotrimming

import expo.modules.kotlin.sharedobjects.SharedObject

fun SharedObject.emit(event: ClassEvent) {
    val context = appContext ?: return

    context.executeOnJavaScriptThread {
        sendEvent(event.eventName, event.payload)
    }
}
