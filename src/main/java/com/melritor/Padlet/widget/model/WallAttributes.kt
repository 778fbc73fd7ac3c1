/*
 * Groups one wall's decoded attributes, nesting its builder, background and links.
 */
package com.melritor.Padlet.widget.model

import kotlinx.serialization.Serializable

/**
 * Private properties are still serialized but hidden from other code.
 */
@Serializable
data class WallAttributes(
        private val name: String,
        private val namespace: String,
        private val address: String,
        val title: String,
        val builder: WallBuilder,
        val background: WallBackground,
        val links: WallLinks
)
