/*
 * Carries a mutable font size and font family as text measurement settings, both record fields.
 */
package com.melritor.padlet.textmeasurement

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Configuration options for text measurement operations.
 */
class TextMeasurementOptions: Record {
    @Field
    var fontSize: Float = 0f

    @Field
    var fontFamily: String = ""
}
