/*
 * Lists an upload's lifecycle states, each paired with a fixed string value.
 */
package com.melritor.padlet.uploader

/**
 * Represents the status of an upload process.
 *
 * @property value The string representation of the upload status.
 */
enum class UploadStatus(val value: String) {
    STARTED("started"),
    IN_PROGRESS("inProgress"),
    FINISHED("finished"),
    FAILED("failed"),
    CANCELED("canceled")
}
