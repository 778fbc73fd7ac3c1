/*
 * Serializable wall attributes, nesting builder, background and links objects.
 */
package com.melritor.padlet.widgethelper.widget.model

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding needs every key to be present.
 */
@Serializable
data class WallAttributes(val name: String,
                          val namespace: String,
                          val address: String,
                          val title: String,
                          val builder: WallBuilder,
                          val background: WallBackground,
                          val links: WallLinks,
)
