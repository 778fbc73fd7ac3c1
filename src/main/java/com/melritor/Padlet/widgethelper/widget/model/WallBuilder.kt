/*
 * Serializable builder record; decoding fails unless all four fields are present.
 */
package com.melritor.padlet.widgethelper.widget.model

import kotlinx.serialization.Serializable

@Serializable
data class WallBuilder(
    val id: Long,
    val displayName: String,
    val avatar: String,
    val username: String
)
