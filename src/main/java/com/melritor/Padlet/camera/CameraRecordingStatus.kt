/*
 * Recording states, each paired with a lowercase string value.
 */
package com.melritor.padlet.camera

internal enum class CameraRecordingStatus(val value: String) {
    IDLE("idle"),
    RECORDING("recording"),
    PAUSED("paused")
}
