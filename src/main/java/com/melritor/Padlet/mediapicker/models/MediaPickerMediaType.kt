/*
 * A closed set of media kinds keyed by an integer. The private constructor limits instances to the
 * four companion values, and MediaPickerMediaTypeSerializer gives their wire form.
 */
package com.melritor.padlet.mediapicker.models

import kotlinx.serialization.Serializable

@Serializable(with = MediaPickerMediaTypeSerializer::class)
class MediaPickerMediaType private constructor(val rawValue: Int) {
    companion object {
        val PHOTO = MediaPickerMediaType(1)
        val VIDEO = MediaPickerMediaType(2)
        val PHOTO_AND_VIDEO = MediaPickerMediaType(3)
        val FILES = MediaPickerMediaType(7)
    }

    override fun equals(other: Any?): Boolean {
        // The safe cast makes null or any other type compare unequal, because a null rawValue
        // never equals an Int.
        return (other as? MediaPickerMediaType)?.rawValue == rawValue
    }

    override fun hashCode(): Int {
        return rawValue
    }
}
