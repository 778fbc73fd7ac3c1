/*
 * Turns media library options into a serializable form and back. The form is a sealed class whose
 * subclass is chosen by media type. The companion's from reads MediaLibraryOptions and builds the
 * matching subclass. The photoOptions and videoOptions getters turn a surrogate back into
 * MediaLibraryOptions.Photo and MediaLibraryOptions.Video parts. Photo and Video act as their own
 * photo or video part. PhotoAndVideo and Files each hold one Photo and one Video, marked with
 * ReactNestedInline. Each subclass writes its own equals, hashCode and toString that compare and
 * print by field value.
 */
package com.melritor.padlet.mediapicker.models

import com.melritor.padlet.foundation.serialization.ReactInvalidValueError
import com.melritor.padlet.foundation.serialization.ReactUnknownError
import com.melritor.padlet.foundation.serialization.annotations.ReactClassDiscriminator
import com.melritor.padlet.foundation.serialization.annotations.ReactNestedInline
import com.melritor.padlet.foundation.serialization.annotations.ReactUndefined
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The annotation names "mediaType" as the discriminator key, and each subclass's SerialName
 * ("photo", "video", "photoAndVideo", "files") is the value that selects it.
 */
@ReactClassDiscriminator(key = "mediaType")
@Serializable
internal sealed class MediaLibraryOptionsSurrogate {

    /**
     * Each subclass fixes this to one constant whatever data built it, so it always matches the
     * subclass.
     */
    abstract val mediaType: MediaPickerMediaType

    /**
     * Photo returns itself here and Video returns null; the two combined subclasses return their
     * held Photo. The photoOptions getter relies on this to rebuild MediaLibraryOptions.Photo
     * without knowing the subclass.
     */
    abstract val surrogatePhotoOptions: Photo?

    abstract val surrogateVideoOptions: Video?

    val photoOptions: MediaLibraryOptions.Photo?
        get() = surrogatePhotoOptions?.let { photoSurrogate ->
            MediaLibraryOptions.Photo(
                quality = photoSurrogate.quality,
                sizeConstraint = photoSurrogate.sizeConstraint,
                includeBase64 = photoSurrogate.includeBase64
            )
        }

    /**
     * Copies videoQuality into a new MediaLibraryOptions.Video, or yields null when the subclass
     * has no video part, as with Photo.
     */
    val videoOptions: MediaLibraryOptions.Video?
        get() = surrogateVideoOptions?.let { videoSurrogate ->
            MediaLibraryOptions.Video(
                videoQuality = videoSurrogate.videoQuality
            )
        }

    /**
     * Holds quality (with its own serializer), the size constraint and an optional includeBase64
     * flag; it is both a top-level variant and the photo part of the combined ones.
     */
    @Serializable
    @SerialName("photo")
    class Photo(
        @Serializable(with = QualitySerializer::class)
        val quality: Int,
        @ReactNestedInline
        @Serializable(with = MediaSizeConstraintSerializer::class)
        val sizeConstraint: MediaSizeConstraint,
        @ReactUndefined
        val includeBase64: Boolean?
    ) : MediaLibraryOptionsSurrogate() {
        @Serializable(with = MediaPickerMediaTypeSerializer::class)
        override val mediaType: MediaPickerMediaType = MediaPickerMediaType.PHOTO
        /**
         * Returning this lets the inherited photoOptions getter read this instance's own quality,
         * sizeConstraint and includeBase64.
         */
        override val surrogatePhotoOptions: Photo
            get() = this
        override val surrogateVideoOptions: Video?
            get() = null

        /**
         * Compares all three fields by value, so two separately decoded Photo objects with the
         * same settings are equal.
         */
        override fun equals(other: Any?): Boolean =
            (this === other) || (
                other is Photo &&
                    quality == other.quality &&
                    sizeConstraint == other.sizeConstraint &&
                    includeBase64 == other.includeBase64
            )

        /**
         * Folds the fields with multiplier 31, starting from the raw quality. For example, quality
         * 80 with includeBase64 null gives 31 * (31 * 80 + sizeConstraint.hashCode()) + 0, since a
         * null flag adds 0.
         */
        override fun hashCode(): Int {
            var result = quality
            result = 31 * result + sizeConstraint.hashCode()
            result = 31 * result + (includeBase64?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String =
            "Photo(" +
                "quality=$quality, " +
                "sizeConstraint=$sizeConstraint, " +
                "includeBase64=$includeBase64" +
                ")"
    }

    /**
     * Carries only videoQuality; it is a top-level variant and also the video part of the combined
     * ones.
     */
    @Serializable
    @SerialName("video")
    class Video(
        @Serializable(with = VideoQualitySerializer::class)
        val videoQuality: VideoQuality
    ) : MediaLibraryOptionsSurrogate() {
        @Serializable(with = MediaPickerMediaTypeSerializer::class)
        override val mediaType: MediaPickerMediaType = MediaPickerMediaType.VIDEO
        /**
         * Video has no photo part, so photoOptions is null for this variant.
         */
        override val surrogatePhotoOptions: Photo?
            get() = null
        override val surrogateVideoOptions: Video
            get() = this

        /**
         * Equal only to another Video with the same videoQuality.
         */
        override fun equals(other: Any?): Boolean =
            (this === other) || (
                other is Video &&
                    videoQuality == other.videoQuality
            )

        override fun hashCode(): Int = videoQuality.hashCode()

        override fun toString(): String =
            "Video(" +
                "videoQuality=$videoQuality" +
                ")"
    }

    /**
     * The held Photo and Video keep their own PHOTO and VIDEO mediaType values, while this
     * object's mediaType is PHOTO_AND_VIDEO.
     */
    @Serializable
    @SerialName("photoAndVideo")
    class PhotoAndVideo(
        @ReactNestedInline
        override val surrogatePhotoOptions: Photo,
        @ReactNestedInline
        override val surrogateVideoOptions: Video
    ) : MediaLibraryOptionsSurrogate() {
        @Serializable(with = MediaPickerMediaTypeSerializer::class)
        override val mediaType: MediaPickerMediaType = MediaPickerMediaType.PHOTO_AND_VIDEO

        override fun equals(other: Any?): Boolean =
            (this === other) || (
                other is PhotoAndVideo &&
                    surrogatePhotoOptions == other.surrogatePhotoOptions &&
                    surrogateVideoOptions == other.surrogateVideoOptions
            )

        /**
         * Order matters: the photo hash is multiplied by 31 before the video hash is added, so the
         * two parts are not weighted the same.
         */
        override fun hashCode(): Int =
            31 * surrogatePhotoOptions.hashCode() + surrogateVideoOptions.hashCode()

        override fun toString(): String =
            "PhotoAndVideo(" +
                "surrogatePhotoOptions=$surrogatePhotoOptions, " +
                "surrogateVideoOptions=$surrogateVideoOptions" +
                ")"
    }

    /**
     * Same shape as PhotoAndVideo but a separate type. Because equals checks the class, a Files
     * and a PhotoAndVideo with equal parts are never equal.
     */
    @Serializable
    @SerialName("files")
    class Files(
        @ReactNestedInline
        override val surrogatePhotoOptions: Photo,
        @ReactNestedInline
        override val surrogateVideoOptions: Video
    ) : MediaLibraryOptionsSurrogate() {
        @Serializable(with = MediaPickerMediaTypeSerializer::class)
        override val mediaType: MediaPickerMediaType = MediaPickerMediaType.FILES
        override fun equals(other: Any?): Boolean =
            (this === other) || (
                other is Files &&
                    surrogatePhotoOptions == other.surrogatePhotoOptions &&
                    surrogateVideoOptions == other.surrogateVideoOptions
            )

        override fun hashCode(): Int =
            31 * surrogatePhotoOptions.hashCode() + surrogateVideoOptions.hashCode()

        override fun toString(): String =
            "Files(" +
                "surrogatePhotoOptions=$surrogatePhotoOptions, " +
                "surrogateVideoOptions=$surrogateVideoOptions" +
                ")"
    }

    companion object {
        /**
         * Dispatches on mediaType. A PHOTO or VIDEO type needs the matching options to be present.
         * Combined types need both. Any other type throws ReactInvalidValueError naming the value.
         */
        fun from(mediaLibraryOptions: MediaLibraryOptions): MediaLibraryOptionsSurrogate =
            when (mediaLibraryOptions.mediaType) {
                MediaPickerMediaType.PHOTO -> {
                    // requireNotNull throws IllegalArgumentException when a PHOTO request has no
                    // photo options, instead of building a partial surrogate.
                    val photoLibraryOptions = requireNotNull(mediaLibraryOptions.photoOptions)
                    Photo(
                        quality = photoLibraryOptions.quality,
                        sizeConstraint = photoLibraryOptions.sizeConstraint,
                        includeBase64 = photoLibraryOptions.includeBase64
                    )
                }
                MediaPickerMediaType.VIDEO -> {
                    // Same rule for VIDEO: missing video options throw before any Video is built.
                    val videoLibraryOptions = requireNotNull(mediaLibraryOptions.videoOptions)
                    Video(
                        videoQuality = videoLibraryOptions.videoQuality
                    )
                }
                // Both combined types are built from the same two parts, so the shared conversion
                // is done once before picking the class.
                MediaPickerMediaType.PHOTO_AND_VIDEO,
                MediaPickerMediaType.FILES -> {
                    val photoLibraryOptions = requireNotNull(mediaLibraryOptions.photoOptions)
                    val photoOptions = Photo(
                        quality = photoLibraryOptions.quality,
                        sizeConstraint = photoLibraryOptions.sizeConstraint,
                        includeBase64 = photoLibraryOptions.includeBase64
                    )
                    // The video options are checked only after the Photo part is built, so a
                    // missing photo part is reported first.
                    val videoLibraryOptions = requireNotNull(mediaLibraryOptions.videoOptions)
                    val videoOptions = Video(
                        videoQuality = videoLibraryOptions.videoQuality
                    )
                    // Reads mediaType again to pick the class. The else branch throws
                    // ReactUnknownError if that second read is neither combined type.
                    when (mediaLibraryOptions.mediaType) {
                        MediaPickerMediaType.PHOTO_AND_VIDEO ->
                            PhotoAndVideo(
                                surrogatePhotoOptions = photoOptions,
                                surrogateVideoOptions = videoOptions
                            )
                        MediaPickerMediaType.FILES ->
                            Files(
                                surrogatePhotoOptions = photoOptions,
                                surrogateVideoOptions = videoOptions
                            )
                        else ->
                            throw ReactUnknownError
                    }
                }
                else ->
                    throw ReactInvalidValueError(
                        value = mediaLibraryOptions.mediaType,
                        message = "Unrecognized media type: ${mediaLibraryOptions.mediaType}"
                    )
            }
    }
}
