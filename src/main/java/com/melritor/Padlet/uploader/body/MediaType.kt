/*
 * Picks an OkHttp media type for a URI: content-scheme URIs ask the ContentResolver, other URIs
 * and unresolved ones look up their file extension, and the last resort is
 * application/octet-stream.
 */
package com.melritor.padlet.uploader.body

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.util.Locale
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

fun resolveFromUri(uri: Uri, context: Context): MediaType {
    var mimeType: String? =
        if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
            context.contentResolver.getType(uri)
        } else {
            null
        }

    // Fall back to the file extension when the content resolver gives no type
    if (mimeType == null) {
        val fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
        // Lowercasing with a fixed locale lets an extension such as "JPG" match "jpg".
        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.lowercase(Locale.ENGLISH))
    }

    return (mimeType ?: "application/octet-stream").toMediaType()
}
