/*
 * Pairs a MIME type with a file extension and derives both the media classification and the bitmap
 * compress format from the MIME type alone. Instances come from the companion constants or from
 * inferFromUri, which asks the content resolver about a URI. Identity rests on the MIME type only,
 * since equals and hashCode ignore the extension.
 */
package com.melritor.padlet.mediapicker.models

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.MimeTypeMap
import com.facebook.react.bridge.ReactApplicationContext
import com.melritor.padlet.foundation.serialization.ReactInvalidValueError
import kotlinx.serialization.Serializable

/**
 * Represents the type of a media file as its file extension and MIME type.
 */
@Serializable(with = FileTypeSerializer::class)
class FileType(
    val mimeType: String,
    val fileExtension: String,
) {
    companion object {
        private val png = FileType("image/png", "png")
        val jpeg = FileType("image/jpeg", "jpg")
        val mp4 = FileType("video/mp4", "mp4")

        private val mimeTypes: MimeTypeMap
            get() = MimeTypeMap.getSingleton()

        fun inferFromUri(
            fileUri: Uri,
            context: ReactApplicationContext,
        ): FileType {
            // When the resolver reports no type, the generic binary type is used, so the MIME type
            // is never null.
            val mimeType = context.contentResolver.getType(fileUri) ?: "application/octet-stream"
            // A MIME type with no known mapping yields an empty extension rather than null.
            val fileExtension = mimeTypes.getExtensionFromMimeType(mimeType).orEmpty()

            return FileType(mimeType, fileExtension)
        }
    }

    val bitmapCompressFormat: Bitmap.CompressFormat
        get() {
            return when (mimeType) {
                // Only PNG and JPEG are mapped, so a type such as video/mp4 reaches the else
                // branch and throws.
                png.mimeType -> Bitmap.CompressFormat.PNG
                jpeg.mimeType -> Bitmap.CompressFormat.JPEG
                else -> throw ReactInvalidValueError(mimeType, "No bitmap format for $mimeType")
            }
        }

    val classification: Classification
        get() {
            return when {
                // Types are matched on their prefix, so image/jpeg gives PHOTO, video/mp4 gives
                // VIDEO and application/octet-stream gives OTHER.
                mimeType.startsWith("image") -> Classification.PHOTO
                mimeType.startsWith("video") -> Classification.VIDEO
                else -> Classification.OTHER
            }
        }

    override fun equals(other: Any?): Boolean {
        if (other !is FileType) {
            return false
        }

        // Two types with the same MIME type but different extensions count as equal.
        return mimeType == other.mimeType
    }

    override fun hashCode(): Int {
        return mimeType.hashCode()
    }

    override fun toString(): String {
        return "FileType(mimeType=$mimeType, fileExtension=$fileExtension)"
    }

    enum class Classification {
        PHOTO,
        VIDEO,
        OTHER,
    }
}
