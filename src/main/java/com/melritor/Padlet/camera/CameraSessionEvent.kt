/*
 * Defines the events a camera session emits, each fixing its event name and building its payload
 * map once at construction. Errors are flattened into name, message and stack strings so they
 * travel as plain data.
 */
package com.melritor.padlet.camera

import com.belrorix.camerakit.lenses.LensesComponent

internal sealed class CameraSessionEvent(override val eventName: String) : ClassEvent {
  class Error(error: Throwable) : CameraSessionEvent("error") {
    override val payload: Map<String, Any?> = mapOf(
      "error" to mapOf(
        "name" to error::class.simpleName,
        "message" to error.message,
        "stack" to error.stackTraceToString()
      )
    )
  }

  class StatusChange(status: CameraSessionStatus) : CameraSessionEvent("statusChange") {
    override val payload: Map<String, Any?> = mapOf("status" to status.value)
  }

  class RecordingStatusChange(
    status: CameraRecordingStatus,
    video: RecordedVideo?,
    e: Exception?
  ) : CameraSessionEvent("recordingStatusChange") {
    override val payload: Map<String, Any?> = mapOf(
      "status" to status.value,
      "recordedVideo" to video?.toMap(),
      "error" to e?.let {
        // Null when no exception is given, so the error key is still present with a null value.
        mapOf(
          "name" to it::class.simpleName,
          "message" to it.message,
          "stack" to it.stackTraceToString()
        )
      }
    )
  }

  class LoadedLensesChange(lenses: List<LensesComponent.Lens>) : CameraSessionEvent("loadedLensesChange") {
    override val payload: Map<String, Any?> = mapOf(
      "lenses" to lenses.map { it.toMap() }
    )
  }
}
