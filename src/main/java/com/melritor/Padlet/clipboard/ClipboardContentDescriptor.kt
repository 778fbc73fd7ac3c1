/*
 * Serializable flags telling which kinds of content the clipboard holds.
 */
package com.melritor.padlet.clipboard

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ClipboardContentDescriptor(
    val hasString: Boolean,
    @SerialName("hasUrl")
    val hasUri: Boolean,
    val hasImage: Boolean,
) {
    companion object {
        /**
         * Descriptor with every flag false.
         */
        val EMPTY = ClipboardContentDescriptor(
            hasString = false,
            hasUri = false,
            hasImage = false,
        )
    }
}
