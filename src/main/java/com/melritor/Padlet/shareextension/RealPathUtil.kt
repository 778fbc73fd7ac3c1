/*
 * Turns a shared Uri into a filesystem path. The main entry first copies the Uri's content into a
 * "documents" folder under the app cache. The copy is named from the provider's display name, else
 * from the file name of a resolved path, else from a timestamp plus a random id. If the copy
 * throws, the fallback maps the Uri to a path by its authority or scheme: external storage,
 * downloads, media store, Google Photos, the app's own file provider, or file Uris. Many lookup
 * failures print a stack trace and yield null instead of throwing.
 */
package com.melritor.padlet.shareextension

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Log
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.Calendar
import java.util.UUID

object RealPathUtil {

    private fun toPathSegments(path: String): Array<String> {
        // Splits a document id on colons and drops trailing empty parts. For example, "image:31"
        // gives ["image", "31"], and "primary:" gives just ["primary"].
        return path.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
    }

    /**
     * Returns the path of a copy made in the app cache, or, when the copy fails, the path that the
     * fallback finds.
     */
    fun getRealPathFromURI(context: Context, uri: Uri): String? {
        // The fallback runs only when the cache copy returns null, so the returned path usually
        // points into the app cache and not to the source.
        return createFileInTempPath(context, uri) ?: getRealPathFromURIFallback(context, uri)
    }

    private fun getRealPathFromURIFallback(context: Context, uri: Uri): String? {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            val docId = DocumentsContract.getDocumentId(uri)
            // ExternalStorageProvider
            if (isExternalStorageDocument(uri)) {
                val split: Array<String> = toPathSegments(docId)
                val type = split[0]
                // Only the primary volume is mapped. Other volumes leave this branch and reach the
                // final return null. For example, "primary:Download/a.pdf" becomes the external
                // storage directory plus "/Download/a.pdf".
                if ("primary".equals(type, ignoreCase = true)) {
                    return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                }
                // DownloadsProvider
            } else if (isDownloadsDocument(uri)) {
                if (docId != null && docId.startsWith("raw:")) {
                    // A raw id already holds the path. For example,
                    // "raw:/storage/emulated/0/Download/a.pdf" gives
                    // "/storage/emulated/0/Download/a.pdf".
                    return docId.substring("raw:".length)
                }
                // A non-numeric id makes toLong throw; it is caught and gives no path, so a cache
                // copy of the content is named without one.
                try {
                    val contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"),
                        docId.toLong()
                    )
                    return getDataColumn(context, contentUri, null, null)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return null
                // MediaProvider
            } else if (isMediaDocument(uri)) {
                val split: Array<String> = toPathSegments(docId)
                val type = split[0]
                val contentUri: Uri
                // The media type prefix picks the MediaStore table. Any other type gives no path.
                when (type) {
                    "image" -> {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    }

                    "video" -> {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    }

                    "audio" -> {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    }

                    else -> return null
                }
                val selection = "_id=?"
                // The part after the colon is the row id. For example, "video:7" queries the video
                // table with _id=7.
                val selectionArgs = arrayOf(split[1])
                return getDataColumn(context, contentUri, selection, selectionArgs)
            }
        } else if ("content".equals(uri.scheme, ignoreCase = true)) {
            // For non-document content Uris, a Google Photos Uri returns its last path segment as
            // is, the app's own provider maps to a local file, and any other content Uri is
            // queried for its data column.
            return when {
                isGooglePhotosUri(uri) -> uri.lastPathSegment

                isFileProviderUri(context, uri) -> getFileProviderPath(context, uri)

                else -> getDataColumn(context, uri, null, null)
            }
        } else if ("file".equals(uri.scheme, ignoreCase = true)) {
            return uri.path
        }
        // This is reached for other document providers, non-primary volumes and any scheme other
        // than content or file.
        return null
    }

    private fun createFileInTempPath(context: Context, uri: Uri): String? {
        // The mkdirs result is not checked. A directory that cannot be made surfaces as an
        // exception below, which returns null.
        val directory = File(context.cacheDir, "documents")
        if (!directory.exists()) {
            directory.mkdirs()
        }

        val file = File(directory, getFileName(context, uri))
        val filePath = file.absolutePath

        Log.d("PadletShareExtension", "createFileInTempPath: $filePath")

        try {
            // createNewFile returns false for an existing file without throwing, and the copy then
            // overwrites that file's content.
            file.createNewFile()
            saveFileFromUri(context, uri, filePath)
        } catch (e: Exception) {
            // Any failure while creating or copying returns null, which sends getRealPathFromURI
            // to the fallback.
            e.printStackTrace()
            return null
        }

        return filePath
    }

    private fun getDataColumn(
        context: Context,
        uri: Uri,
        selection: String?,
        selectionArgs: Array<String>?
    ): String? {
        // Only exceptions from reading the column are caught here. An exception from the query
        // itself propagates to the caller after the finally closes the cursor.
        var cursor: Cursor? = null
        val column = MediaStore.Images.Media.DATA
        val projection = arrayOf(column)
        try {
            cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null)
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    val columnIndex = cursor.getColumnIndexOrThrow(column)
                    // Only the first row's value is used. A missing column is caught and gives
                    // null.
                    return cursor.getString(columnIndex)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } finally {
            cursor?.close()
        }
        return null
    }

    /*
     * @param uri The Uri to check.
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    private fun isExternalStorageDocument(uri: Uri): Boolean {
        return isAuthority(uri, "com.android.externalstorage.documents")
    }

    /*
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    private fun isDownloadsDocument(uri: Uri): Boolean {
        return isAuthority(uri, "com.android.providers.downloads.documents")
    }

    /*
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    private fun isMediaDocument(uri: Uri): Boolean {
        return isAuthority(uri, "com.android.providers.media.documents")
    }

    /*
     * @param uri The Uri to check.
     * @return Whether the Uri authority is Google Photos.
     */
    private fun isGooglePhotosUri(uri: Uri): Boolean {
        return isAuthority(uri, "com.google.android.apps.photos.content")
    }

    private fun isAuthority(uri: Uri, authorityName: String): Boolean {
        // This is an exact, case-sensitive match. A Uri with no authority never matches.
        return authorityName == uri.authority
    }

    private fun isFileProviderUri(context: Context, uri: Uri): Boolean {
        // Matches an authority equal to the app's package name followed by ".provider".
        return isAuthority(uri, "${context.packageName}.provider")
    }

    private fun getFileProviderPath(context: Context, uri: Uri): String? {
        // Treats the last path segment as a file name under the app's external Pictures directory,
        // and returns the path only if that file exists.
        return uri.lastPathSegment?.let { path ->
            val file =
                File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), path)
            if (file.exists()) {
                file.toString()
            } else null
        }
    }

    @Throws(FileNotFoundException::class, IOException::class)
    private fun saveFileFromUri(context: Context, sourceUri: Uri, destinationPath: String) {
        // When the resolver returns a null stream, nothing is written and no exception is raised.
        // Otherwise use closes both streams even if the copy throws.
        val stream: InputStream? = context.contentResolver.openInputStream(sourceUri)
        stream?.use { inputStream ->
            FileOutputStream(File(destinationPath)).use { output ->
                inputStream.copyTo(output)
            }
        }
    }

    /*
     * Get a file's name from the URI
     */
    private fun getFileName(context: Context, uri: Uri): String {
        val mimeType = context.contentResolver.getType(uri)
        var filename: String? = null

        // With no MIME type, the name comes from the fallback path, such as the last segment of a
        // file Uri's path. With a MIME type, the provider's display name is asked for instead.
        if (mimeType == null) {
            val path: String? = toRealPath(uri, context)
            if (path != null) {
                val file = File(path)
                filename = file.name
                if (filename.isNotEmpty()) return filename
            }
        } else {
            context.contentResolver.query(uri, null, null, null, null)?.use { returnCursor ->
                if (returnCursor.moveToFirst()) {
                    try {
                        val name =
                            returnCursor.getString(returnCursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
                        // Keep only the last segment so the name cannot leave the target directory
                        if (!name.isNullOrEmpty()) return File(name).name
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        // The generated name starts with the timestamp in the pattern YYYYMMDD_HHMMSS, 15
        // characters. Calendar.MONTH counts from 0, so March is 2 and is written as 03.
        val randomNameBuilder = StringBuilder()
        randomNameBuilder.append(
            String.format(
                "%04d%02d%02d_%02d%02d%02d",
                calendar[Calendar.YEAR],
                calendar[Calendar.MONTH] + 1,
                calendar[Calendar.DATE],
                calendar[Calendar.HOUR_OF_DAY],
                calendar[Calendar.MINUTE],
                calendar[Calendar.SECOND],
            )
        )

        // Each uuid is 16 bytes, so we allocate a buffer of 16 bytes.
        val byteBuffer = ByteBuffer.wrap(ByteArray(16))
        val uuid = UUID.randomUUID()
        byteBuffer.putLong(uuid.mostSignificantBits)
        byteBuffer.putLong(uuid.leastSignificantBits)
        // The 16 bytes encode to 22 URL-safe Base64 characters with no padding, using '-' and '_'
        // in place of '+' and '/', so the name holds no path separator.
        randomNameBuilder.append(
            "_" + Base64.encodeToString(byteBuffer.array(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        )

        if (mimeType != null) {
            // An extension is added only when the MIME type maps to one. For example,
            // application/pdf adds ".pdf", and a name built with a null MIME type has no
            // extension.
            MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)?.let { ext ->
                randomNameBuilder.append(".$ext")
            }
        }

        return randomNameBuilder.toString()
    }

    /**
     * Easy to use method to get real path
     */
    private fun toRealPath(uri: Uri, context: Context): String? {
        // Calls the fallback directly, so working out a copy's name never starts another copy.
        return getRealPathFromURIFallback(context, uri)
    }

    /**
     * Created once on first use and never refreshed, so the timestamp part of every generated name
     * reflects that first access. The UUID part is what keeps the names apart.
     */
    private val calendar: Calendar by lazy { Calendar.getInstance() }
}
