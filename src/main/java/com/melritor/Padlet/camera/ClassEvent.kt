/*
 * Sends an event's name and payload from a shared object on the JavaScript thread.
 */
package com.melritor.padlet.camera

import expo.modules.kotlin.sharedobjects.SharedObject

interface ClassEvent {
  val eventName: String
  val payload: Any?
}

fun SharedObject.emit(event: ClassEvent) {
  appContext?.executeOnJavaScriptThread {
    sendEvent(event.eventName, event.payload)
  }
}
