/*
 * Whether a video trimming player is playing, as its status events tell JavaScript.
 */
package com.melritor.padlet.videotrimming

import expo.modules.kotlin.types.Enumerable

enum class PlaybackStatus(val value: String) : Enumerable {
  PLAYING("playing"),
  STOPPED("stopped")
}
