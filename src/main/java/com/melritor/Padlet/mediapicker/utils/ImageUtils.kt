/*
 * Reads, resizes and encodes images addressed by URIs. resizeImageIfNeeded opens the source three
 * times, once each for a bounds-only size read, a full scaled decode and an EXIF orientation read,
 * because each read consumes its stream; it then compresses the bitmap into a new cache file from
 * FileUtils, writes the orientation back and returns that file's provider URI. shouldResizeImage
 * and resolveResizedMediaDimensionsUsingConstraints must agree on each MediaSizeConstraint case.
 * Errors are printed and mapped to the original URI, zero dimensions or null.
 */
package com.melritor.padlet.mediapicker.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.exifinterface.media.ExifInterface
import com.melritor.padlet.mediapicker.models.FileType
import com.melritor.padlet.mediapicker.models.MediaDimensions
import com.melritor.padlet.mediapicker.models.MediaLibraryOptions
import com.melritor.padlet.mediapicker.models.MediaSizeConstraint
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlin.math.roundToInt

class ImageUtils {
    companion object {
        /**
         * Returns the original uri unchanged when no resize is needed or when any step throws;
         * only a completed resize yields a new URI.
         */
        fun resizeImageIfNeeded(
            uri: Uri, context: Context, options: MediaLibraryOptions.Photo, fileType: FileType
        ): Uri {
            try {
                val dimensions = context.contentResolver.openInputStream(uri)?.use {
                    val dimensions = getImageDimensions(it)
                    // This return is non-local: it leaves resizeImageIfNeeded itself after use
                    // closes the stream, skipping the decode and file creation.
                    if (!shouldResizeImage(dimensions, options)) return uri
                    resolveResizedMediaDimensionsUsingConstraints(dimensions, options)
                } ?: throw IOException("Cannot open input stream from $uri")

                val bitmap: Bitmap = context.contentResolver.openInputStream(uri)?.use {
                    val bitmap = BitmapFactory.decodeStream(it)
                        ?: throw IOException("Failed to decode bitmap from $uri")
                    // A null from decodeStream means the stream was not a decodable image; the
                    // full-size bitmap is then scaled with filtering.
                    Bitmap.createScaledBitmap(bitmap, dimensions.width, dimensions.height, true)
                } ?: throw IOException("Cannot open input stream from $uri")

                // A missing orientation tag or an unopenable stream both give 0, which
                // setOrientation treats like normal orientation.
                val orientation = context.contentResolver.openInputStream(uri)?.use {
                    getOrientation(it)
                } ?: 0

                val file = FileUtils.createFile(context, fileType)
                    ?: throw IOException("Failed to create a new file")

                return file.let { newFile ->
                    val outputUri = Uri.fromFile(newFile)
                    context.contentResolver.openOutputStream(outputUri)?.use {
                        bitmap.compress(fileType.bitmapCompressFormat, options.quality, it)
                        // Decoding drops EXIF data and compress does not write it, so the source
                        // orientation must be copied onto the new file or a rotated photo would
                        // display unrotated.
                        setOrientation(newFile, orientation)
                        FileUtils.generateFileUri(newFile, context)
                    } ?: throw IOException("Cannot open output stream to ${newFile.path}")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return uri
            }
        }

        fun getImageDimensions(uri: Uri, context: Context): MediaDimensions {
            return try {
                context.contentResolver.openInputStream(uri)?.use {
                    getImageDimensions(it)
                } ?: throw IOException("Cannot open input stream from $uri")
            } catch (e: Exception) {
                e.printStackTrace()
                return MediaDimensions.zero
            }
        }

        private fun getImageDimensions(stream: InputStream): MediaDimensions {
            // With inJustDecodeBounds only the header is parsed and no pixel memory is allocated;
            // the size arrives in outWidth and outHeight.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeStream(stream, null, options)
            return MediaDimensions(options.outWidth, options.outHeight)
        }

        /**
         * A constraint triggers a resize only when the image exceeds it, so smaller images are
         * never scaled up.
         */
        private fun shouldResizeImage(dimensions: MediaDimensions, options: MediaLibraryOptions.Photo): Boolean {
            return when (val sizeConstraint = options.sizeConstraint) {
                MediaSizeConstraint.NoConstraint -> false
                is MediaSizeConstraint.MaxWidth -> dimensions.width > sizeConstraint.width
                is MediaSizeConstraint.MaxHeight -> dimensions.height > sizeConstraint.height
                is MediaSizeConstraint.MaxDimension -> dimensions.width > sizeConstraint.width
                            || dimensions.height > sizeConstraint.height
            }
        }

        private fun resolveResizedMediaDimensionsUsingConstraints(
            mediaDimensions: MediaDimensions, options: MediaLibraryOptions.Photo
        ): MediaDimensions {
            val (width, height) = mediaDimensions
            return when (val sizeConstraint = options.sizeConstraint) {
                MediaSizeConstraint.NoConstraint -> mediaDimensions
                is MediaSizeConstraint.MaxWidth -> {
                    val newWidth = sizeConstraint.width
                    val newHeight = (height.toFloat() * newWidth / width).roundToInt()
                    MediaDimensions(newWidth, newHeight)
                }

                is MediaSizeConstraint.MaxHeight -> {
                    val newHeight = sizeConstraint.height
                    val newWidth = (width.toFloat() * newHeight / height).roundToInt()
                    MediaDimensions(newWidth, newHeight)
                }

                is MediaSizeConstraint.MaxDimension -> {
                    // Scale against the original size so the aspect ratio is kept
                    var newWidth = width
                    var newHeight = height
                    // Example with a 1000x1000 limit and a 3000x4000 image: width becomes 1000 and
                    // height 1333, still too tall, so height becomes 1000 and width 3000*1000/4000
                    // = 750, giving 750x1000.
                    if (newWidth > sizeConstraint.width) {
                        newWidth = sizeConstraint.width
                        newHeight = (height.toFloat() * newWidth / width).roundToInt()
                    }
                    if (newHeight > sizeConstraint.height) {
                        newHeight = sizeConstraint.height
                        newWidth = (width.toFloat() * newHeight / height).roundToInt()
                    }
                    MediaDimensions(newWidth, newHeight)
                }
            }
        }

        private fun getOrientation(stream: InputStream): Int {
            val exifInterface = ExifInterface(stream)
            return exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION)?.toInt() ?: 0
        }

        private fun setOrientation(file: File, orientation: Int) {
            // Normal orientation and 0, the value for a missing tag, need no tag, so the file is
            // not reopened for them.
            if (orientation == ExifInterface.ORIENTATION_NORMAL || orientation == 0) return
            val exifInterface = ExifInterface(file)
            exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
            exifInterface.saveAttributes()
        }

        /**
         * Reads the whole stream into memory in 8192-byte chunks and encodes it as one Base64
         * line; returns null if the stream cannot be opened or any read fails.
         */
        fun getBase64String(uri: Uri, context: Context): String? {
            return try {
                context.contentResolver.openInputStream(uri)?.use {
                    val byteBuffer = ByteArray(8192)
                    val bytes = ByteArrayOutputStream()
                    var len: Int
                    while (it.read(byteBuffer).also { numBytes -> len = numBytes } >= 0) {
                        bytes.write(byteBuffer, 0, len)
                    }
                    Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
                } ?: throw IOException("Cannot open input stream from $uri")
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }
    }
}
