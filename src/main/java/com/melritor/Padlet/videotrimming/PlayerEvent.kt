/*
 * Events a video trimming player emits to its JavaScript object.
 */
package com.melritor.padlet.videotrimming

sealed class PlayerEvent : ClassEvent {
  /**
   * Playback started or stopped, at currentTime seconds; sent under the module's one event name.
   */
  class StatusChanged(status: PlaybackStatus, currentTime: Double) : PlayerEvent() {
    override val eventName = "onPlaybackStatusUpdate"

    override val payload = mapOf(
      "status" to status.value,
      "currentTime" to currentTime
    )
  }
}
