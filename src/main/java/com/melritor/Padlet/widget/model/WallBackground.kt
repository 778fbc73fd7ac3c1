/*
 * Describes a wall's background image and color for serialization.
 */
package com.melritor.Padlet.widget.model

import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null may be absent from input; dominantColor and url are required.
 */
@Serializable
data class WallBackground(
        private val dominantColor: List<Int>,
        private val height: Float? = null,
        private val width: Float? = null,
        val url: String,
        private val effect: String? = null,
        val luminanceName: LuminanceName? = null
)
