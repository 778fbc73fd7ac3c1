/*
 * A request body that streams a content Uri's bytes, opened anew each time the body is written.
 */
package com.melritor.padlet.uploader

import android.content.ContentResolver
import android.net.Uri
import java.io.IOException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

class ContentUriRequestBody(
    private val resolver: ContentResolver,
    private val contentUri: Uri,
    private val mediaType: MediaType?,
    private val fileSize: Long,
) : RequestBody() {
    override fun contentType(): MediaType? = mediaType

    override fun contentLength(): Long = fileSize

    override fun writeTo(sink: BufferedSink) {
        val stream = resolver.openInputStream(contentUri) ?: throw IOException("Unable to read from $contentUri")
        stream.source().use { sink.writeAll(it) }
    }
}
