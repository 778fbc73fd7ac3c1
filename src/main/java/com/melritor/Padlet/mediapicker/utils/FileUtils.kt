/*
 * Moves media between shared storage, the app's cache directory and the public media store through
 * ContentResolver streams. createFile makes a uniquely named empty cache file, generateFileUri
 * exposes it through a FileProvider, and copyUri streams bytes between any two URIs;
 * getAppSpecificStorageUri chains these three in that order. Several methods print failures and
 * return null, false or zero instead of throwing.
 */
package com.melritor.padlet.mediapicker.utils

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.melritor.padlet.mediapicker.models.FileType
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

class FileUtils {
    companion object {
        /**
         * The authority is the application's package name plus ".mediapickerprovider";
         * getUriForFile throws IllegalArgumentException when the file lies outside the paths that
         * provider exposes, and nothing here catches it.
         */
        fun generateFileUri(file: File, context: Context): Uri {
            val applicationContext: Context = context.applicationContext
            val uri: Uri = FileProvider.getUriForFile(
                context, "${applicationContext.packageName}.mediapickerprovider", file
            )
            return uri
        }

        fun createFile(context: Context, fileType: FileType): File? {
            return try {
                // A random UUID in the name keeps each call's file distinct, so two picks of the
                // same type never share a cache file.
                val newFileName = "padlet_image_picker_file_${UUID.randomUUID()}.${
                    fileType.fileExtension
                }"
                val file = File(context.cacheDir, newFileName)
                // The Boolean from createNewFile is not checked, so only a thrown exception yields
                // null.
                file.createNewFile()
                file
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        /**
         * Deletes through the content resolver, so the URI's provider must support delete; the
         * count of removed rows is discarded.
         */
        fun deleteFile(uri: Uri, context: Context) {
            context.contentResolver.delete(uri, null, null)
        }

        /**
         * Copies in 8192-byte chunks until read returns -1. An IOException is printed and returns
         * false, so the caller can tell a failed copy from a full one.
         */
        private fun copyUri(uri: Uri, destinationUri: Uri, contentResolver: ContentResolver): Boolean {
            try {
                val outputStream: OutputStream = contentResolver.openOutputStream(destinationUri)
                    ?: throw IOException("Unable to open output stream to $destinationUri")
                // Both use blocks close their streams even when a read or write throws, and the
                // elvis throws turn a null stream into an IOException so it ends in the same false
                // result.
                outputStream.use {
                    val inputStream: InputStream = contentResolver.openInputStream(uri)
                        ?: throw IOException("Unable to open input stream from $uri")
                    inputStream.use {
                        val buffer = ByteArray(8192)
                        while (true) {
                            val size = inputStream.read(buffer)
                            if (size == -1) break
                            outputStream.write(buffer, 0, size)
                        }
                    }
                }
                return true
            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }
        }

        fun saveToPublicDirectory(uri: Uri, context: Context, fileType: FileType) {
            val contentResolver = context.contentResolver

            // Only photos and videos map to a media store collection here; any other
            // classification returns without writing anything.
            val collection = when (fileType.classification) {
                FileType.Classification.VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                FileType.Classification.PHOTO -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                FileType.Classification.OTHER -> {
                    return
                }
            }
            // The display name is a bare UUID; the media store takes the type, which the collection
            // requires, from the MIME type. If insert returns null, no copy is attempted.
            val publicUri = contentResolver.insert(collection, ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, "${UUID.randomUUID()}")
                put(MediaStore.MediaColumns.MIME_TYPE, fileType.mimeType)
            }).apply { if (this != null) copyUri(uri, this, contentResolver) }
        }

        /**
         * Copies shared content into a new cache file and returns its provider URI, or null when
         * the file cannot be created or the copy fails.
         */
        fun getAppSpecificStorageUri(
            sharedStorageUri: Uri, context: Context, fileType: FileType
        ): Uri? {
            val contentResolver = context.contentResolver
            val file = createFile(context, fileType)
            if (file != null) {
                val appSpecificStorageUri = generateFileUri(file, context)
                if (copyUri(sharedStorageUri, appSpecificStorageUri, contentResolver)) return appSpecificStorageUri
            }

            return null
        }

        /**
         * Reads statSize from a read-only file descriptor, so no content bytes are read; a null
         * descriptor or any exception gives 0, and statSize itself is -1 when the descriptor is
         * not a regular file, such as a pipe.
         */
        fun getFileSize(uri: Uri, context: Context): Long {
            return try {
                context.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            } ?: 0
        }
    }
}
