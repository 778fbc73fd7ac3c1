/*
 * Serializes as lowercase light or dark through SerialName, not as the constant names.
 */
package com.melritor.Padlet.widget.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LuminanceName {
    @SerialName("light")
    LIGHT,

    @SerialName("dark")
    DARK;
}
