/*
 * Contract for events emitted from shared objects: a name plus any payload.
 */
package com.melritor.padlet.videotrimming

interface ClassEvent {
  val eventName: String
  val payload: Any?
}
