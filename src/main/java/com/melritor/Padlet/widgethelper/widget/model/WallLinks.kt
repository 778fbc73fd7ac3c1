/*
 * Serializable trio of link strings, all required, with no defaults.
 */
package com.melritor.padlet.widgethelper.widget.model

import kotlinx.serialization.Serializable

@Serializable
data class WallLinks(
    val app: String,
    val show: String,
    val permanent: String
)
