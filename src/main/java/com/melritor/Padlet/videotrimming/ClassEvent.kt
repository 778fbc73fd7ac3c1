/*
 * Contract for events emitted from shared objects: a name plus any payload.
 *
 * Emits a ClassEvent on the JavaScript thread, and silently drops it when appContext is null.
 */
package com.melritor.padlet.videotrimming

import expo.modules.kotlin.sharedobjects.SharedObject

interface ClassEvent {
  val eventName: String
  val payload: Any?
}

fun SharedObject.emit(event: ClassEvent) {
  val context = appContext ?: return

  context.executeOnJavaScriptThread {
    sendEvent(event.eventName, event.payload)
  }
}
