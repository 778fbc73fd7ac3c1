/*
 * Holds the picker's media type together with optional photo and video settings. Each of the three
 * classes gets value equality by hand: fields are compared one by one and hashed with a
 * multiply-by-31 chain. Encoding and decoding go through MediaLibraryOptionsSerializer rather than
 * generated code.
 */
package com.melritor.padlet.mediapicker.models

import kotlinx.serialization.Serializable

/**
 * Contains the options shared for Camera or the Photo Library.
 *
 * @property photoOptions Includes the options for Photos
 * @property videoOptions Includes the options for Videos
 */
@Serializable(with = MediaLibraryOptionsSerializer::class)
class MediaLibraryOptions(
    val mediaType: MediaPickerMediaType,
    val photoOptions: Photo?,
    val videoOptions: Video?,
) {
    class Photo(
        val quality: Int,
        val sizeConstraint: MediaSizeConstraint,
        val includeBase64: Boolean?,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Photo) return false

            if (quality != other.quality) return false
            if (sizeConstraint != other.sizeConstraint) return false
            if (includeBase64 != other.includeBase64) return false

            return true
        }

        // Matching hashCode is necessary when equals is defined.
        override fun hashCode(): Int {
            // The chain starts from quality itself, so quality 80 with a size constraint hash s
            // and includeBase64 null gives 31 * (31 * 80 + s) + 0.
            var result = quality
            result = 31 * result + sizeConstraint.hashCode()
            result = 31 * result + (includeBase64?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Photo(quality=$quality, sizeConstraint=$sizeConstraint, includeBase64=$includeBase64)"
        }
    }

    class Video(
        val videoQuality: VideoQuality,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Video) return false

            return videoQuality == other.videoQuality
        }

        // Matching hashCode is necessary when equals is defined.
        override fun hashCode(): Int {
            // Video equality and hash both depend on videoQuality alone, so the two stay in step.
            return videoQuality.hashCode()
        }

        override fun toString(): String {
            return "Video(videoQuality=$videoQuality)"
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MediaLibraryOptions) return false

        if (mediaType != other.mediaType) return false
        // Nested options compare through the Photo and Video equals, so two separately built
        // option sets with matching values are equal.
        if (photoOptions != other.photoOptions) return false
        if (videoOptions != other.videoOptions) return false

        return true
    }

    // Matching hashCode is necessary when equals is defined.
    override fun hashCode(): Int {
        var result = mediaType.hashCode()
        // A null photoOptions is replaced by the Int 0, whose hash is 0, so absent options add
        // nothing beyond the multiply.
        result = 31 * result + (photoOptions ?: 0).hashCode()
        result = 31 * result + (videoOptions ?: 0).hashCode()
        return result
    }

    override fun toString(): String {
        return "MediaLibraryOptions(mediaType=$mediaType, photoOptions=$photoOptions, videoOptions=$videoOptions)"
    }
}
