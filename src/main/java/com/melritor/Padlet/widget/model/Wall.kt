/*
 * Serializable record pairing an id and type with nested WallAttributes.
 */
package com.melritor.Padlet.widget.model

import kotlinx.serialization.Serializable

@Serializable
data class Wall(
    val id: String,
    val type: String,
    val attributes: WallAttributes
)
