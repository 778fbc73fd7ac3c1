/*
 * Light or dark luminance, decoded from the lowercase JSON strings "light" and "dark".
 */
package com.melritor.padlet.widgethelper.widget.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LuminanceName {
    @SerialName("light")
    LIGHT,

    @SerialName("dark")
    DARK
}
