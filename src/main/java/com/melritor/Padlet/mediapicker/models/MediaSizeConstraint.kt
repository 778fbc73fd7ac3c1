/*
 * Models an optional size limit for picked media as one of four cases, read and written through
 * MediaSizeConstraintSerializer's width and height form.
 */
package com.melritor.padlet.mediapicker.models

import kotlinx.serialization.Serializable

@Serializable(with = MediaSizeConstraintSerializer::class)
sealed class MediaSizeConstraint {
    object NoConstraint : MediaSizeConstraint()
    data class MaxWidth(val width: Int) : MediaSizeConstraint()
    data class MaxHeight(val height: Int) : MediaSizeConstraint()
    data class MaxDimension(val width: Int, val height: Int) : MediaSizeConstraint()
}
