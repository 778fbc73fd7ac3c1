/*
 * Serializable background data: url and dominantColor are required, and the other fields default
 * to null when absent.
 */
package com.melritor.padlet.widgethelper.widget.model

import kotlinx.serialization.Serializable

@Serializable
data class WallBackground(
    val dominantColor: List<Int>,
    val height: Float? = null,
    val width: Float? = null,
    val url: String,
    val effect: String? = null,
    val luminanceName: LuminanceName? = null
)
