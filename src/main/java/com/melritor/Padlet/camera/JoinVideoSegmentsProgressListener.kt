/*
 * Turns join progress callbacks into throttled onJoinVideoSegmentsProgress events tagged with the
 * job id. The last sent value and time live in Ref objects passed in by the caller, so that state
 * is shared with the code that created the listener.
 */
package com.melritor.padlet.camera

import kotlin.jvm.internal.Ref

internal class JoinVideoSegmentsProgressListener(
    private val lastProgress: Ref.FloatRef,
    private val lastUpdateTime: Ref.LongRef,
    private val options: PadletCameraModule.JoinVideoSegmentsOptions,
    private val module: PadletCameraModule,
    private val id: String,
) : RecordedVideoJoiner.JoinListener {
  // Emits progress only when it changed and the update interval has passed
  override fun onProgress(value: Float) {
    if (lastProgress.element == value) {
      return
    }
    val now = System.currentTimeMillis()
    // With a 100 ms interval and the last send at t=1000, a call at t=1050 is dropped and a call
    // at t=1100 is sent.
    if (now - lastUpdateTime.element < options.progressUpdateIntervalMillis) {
      return
    }
    module.sendEvent(
        "onJoinVideoSegmentsProgress",
        mapOf(
            "id" to id,
            "progress" to value,
        ),
    )
    // Both refs change only after an event is sent, so dropped calls leave the throttle window
    // anchored at the last emitted event.
    lastUpdateTime.element = now
    lastProgress.element = value
  }
}
