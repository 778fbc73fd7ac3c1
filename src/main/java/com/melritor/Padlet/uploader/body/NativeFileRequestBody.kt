/*
 * Streams a NativeFile's content as an OkHttp request body. contentLength and contentType come
 * from the stored NativeFile fields rather than from the stream. writeTo opens a new resolver
 * stream on each call and copies it through a forwarding source that counts bytes. After each
 * read, that source reports the running fraction to whichever listener was set before writing.
 */
package com.melritor.padlet.uploader.body

import android.content.ContentResolver
import com.melritor.padlet.uploader.models.NativeFile
import java.io.IOException
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSource
import okio.Source
import okio.source

class NativeFileRequestBody(
    val file: NativeFile,
    private val contentResolver: ContentResolver,
) : RequestBody() {
    interface UploadProgressListener {
        fun onProgress(progress: Float)
    }

    /**
     * While the listener is null, progress is counted but not reported.
     */
    private var uploadProgressListener: UploadProgressListener? = null

    override fun contentLength(): Long = file.size

    override fun contentType(): MediaType = file.contentType.toMediaType()

    fun setUploadProgressListener(listener: UploadProgressListener) {
        this.uploadProgressListener = listener
    }

    override fun writeTo(sink: BufferedSink) {
        // Opening a new stream on each call makes every write start again from byte 0.
        contentResolver.openInputStream(file.uri).use { inputStream ->
            if (inputStream == null) {
                throw IOException("Unable to read from ${file.uri}")
            }

            sink.writeAll(createInputSource(inputStream.source()))
        }
    }

    private fun createInputSource(source: Source): Source =
        object : ForwardingSource(source) {
            var totalBytesRead = 0L
            override fun read(
                sink: Buffer,
                byteCount: Long,
            ): Long {
                val bytesRead = super.read(sink, byteCount)
                // End of stream returns -1, which is counted as zero bytes.
                totalBytesRead += if (bytesRead > 0L) bytesRead else 0
                // The fraction is bytes read divided by the stored size, so 512 of 2048 gives
                // 0.25. It is also reported on the final end-of-stream read, and a size of 0 gives
                // a non-finite float.
                uploadProgressListener?.onProgress(totalBytesRead.toFloat() / file.size)
                return bytesRead
            }
        }
}
