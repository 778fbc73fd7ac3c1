/*
 * Two session states, each paired with a lowercase string value.
 */
package com.melritor.padlet.camera

/** Represents the current status of the CameraSession */
internal enum class CameraSessionStatus(val value: String) {
    STARTED("started"),
    STOPPED("stopped")
}
