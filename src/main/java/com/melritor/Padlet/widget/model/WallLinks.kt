/*
 * Serializable set of wall links; callers can read only the app link.
 */
package com.melritor.Padlet.widget.model

import kotlinx.serialization.Serializable

@Serializable
data class WallLinks(
    val app: String,
    private val show: String,
    private val permanent: String
)
