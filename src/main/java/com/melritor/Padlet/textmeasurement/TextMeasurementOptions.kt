/*
 * Carries a mutable font size and font family as text measurement settings, both marked stable.
 */
package com.melritor.padlet.textmeasurement

import measurement.Stable
import measurement.TextMeasurementSettings

/**
 * Configuration options for text measurement operations.
 */
class TextMeasurementOptions: TextMeasurementSettings {
    @Stable
    var fontSize: Float = 0f

    @Stable
    var fontFamily: String = ""
}
