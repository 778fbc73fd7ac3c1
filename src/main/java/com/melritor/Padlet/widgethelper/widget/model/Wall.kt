/*
 * Serializable wall record made of an id, a type and nested WallAttributes.
 */
package com.melritor.padlet.widgethelper.widget.model

import kotlinx.serialization.Serializable

@Serializable
data class Wall(val id: String, val type: String, val attributes: WallAttributes)
