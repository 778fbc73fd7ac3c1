/*
 * Bundles the shared library options with two optional camera settings and gives the class value
 * semantics. Two instances are equal only when all three fields are equal, and the hash mixes the
 * same three fields so that equal instances hash alike.
 */
package com.melritor.padlet.mediapicker.models

import com.melritor.padlet.foundation.serialization.annotations.ReactNestedInline
import com.melritor.padlet.foundation.serialization.annotations.ReactUndefined
import kotlinx.serialization.Serializable

@Serializable
class CameraOptions(
    @ReactNestedInline val libraryOptions: MediaLibraryOptions,

    // when capturing videos with the camera
    @ReactUndefined
    val durationLimit: Int?,

    // whether to save the resulting media to the photo library
    @ReactUndefined
    val saveToPhotos: Boolean?,
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CameraOptions) return false

        if (libraryOptions != other.libraryOptions) return false
        if (durationLimit != other.durationLimit) return false
        if (saveToPhotos != other.saveToPhotos) return false

        return true
    }

    // Matching hashCode is necessary when equals is defined.
    override fun hashCode(): Int {
        var result = libraryOptions.hashCode()
        // A null duration adds 0, the same as a limit of 0. For example, with durationLimit 30 and
        // saveToPhotos null the result is 31 * (31 * h + 30), where h is the library options hash.
        result = 31 * result + (durationLimit ?: 0)
        result = 31 * result + (saveToPhotos?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "CameraOptions(libraryOptions=$libraryOptions, durationLimit=$durationLimit, saveToPhotos=$saveToPhotos)"
    }
}
