package com.melritor.padlet.mediapicker.models

/**
 * Represents a media's size in pixels.
 */
data class MediaDimensions(
    var width: Int,
    var height: Int,
) {
    companion object {
        /**
         * Equals any other 0×0 instance, since data class equality compares width and height.
         */
        val zero = MediaDimensions(0, 0)
    }
}
