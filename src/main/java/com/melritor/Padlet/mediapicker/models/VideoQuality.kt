/*
 * Two video quality levels, each with an integer rawValue: LOW is 0 and HIGH is 1.
 */
package com.melritor.padlet.mediapicker.models

import kotlinx.serialization.Serializable

@Serializable(with = VideoQualitySerializer::class)
enum class VideoQuality {
    LOW,
    HIGH;

    val rawValue: Int
        get() =
            when (this) {
                LOW -> 0
                HIGH -> 1
            }
}
