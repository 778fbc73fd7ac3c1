/*
 * Serializable wrapper whose data field holds the decoded list of Wall objects.
 */
package com.melritor.Padlet.widget.model

import kotlinx.serialization.Serializable

@Serializable
data class WallsResponse(
    val data: List<Wall>
)
