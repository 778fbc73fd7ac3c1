/*
 * Serializable builder record; the private fields are still decoded, but only displayName is
 * readable.
 */
package com.melritor.Padlet.widget.model

import kotlinx.serialization.Serializable

@Serializable
data class WallBuilder(
    private val id: Int,
    val displayName: String,
    private val avatar: String,
    private val username: String,
)
