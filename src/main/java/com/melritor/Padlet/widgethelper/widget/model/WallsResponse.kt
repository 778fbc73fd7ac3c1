/*
 * Serializable wrapper whose data field carries the list of Wall items.
 */
package com.melritor.padlet.widgethelper.widget.model

import kotlinx.serialization.Serializable

@Serializable
data class WallsResponse(
    val data: List<Wall>
)
