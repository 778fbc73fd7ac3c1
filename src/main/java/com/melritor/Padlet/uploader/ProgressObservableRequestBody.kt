/*
 * Wraps an OkHttp request body so that each write to the sink reports the running byte total to an
 * optional listener. Content type, length, duplex and one-shot flags pass straight through to the
 * wrapped body; only writeTo is intercepted.
 */
package com.melritor.padlet.uploader

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

/**
 * Wrapper RequestBody that tracks upload progress by intercepting bytes written
 */
internal class ProgressObservableRequestBody(
    private val baseBody: RequestBody,
    val listener: ProgressListener?,
) : RequestBody() {
    interface ProgressListener {
        fun onProgress(totalBytesWritten: Long)
    }

    override fun contentType(): MediaType? = baseBody.contentType()

    override fun contentLength(): Long = baseBody.contentLength()

    override fun isDuplex(): Boolean = baseBody.isDuplex()

    override fun isOneShot(): Boolean = baseBody.isOneShot()

    override fun writeTo(bufferedSink: BufferedSink) {
        // Wrap the sink to track bytes written
        val countingSink =
            object : ForwardingSink(bufferedSink) {
                // Starts at zero on every writeTo call, so a resent body reports its progress from
                // the beginning again.
                var bytesWritten = 0L

                override fun write(
                    source: Buffer,
                    byteCount: Long,
                ) {
                    super.write(source, byteCount)
                    bytesWritten += byteCount
                    listener?.onProgress(bytesWritten)
                }
            }

        val buffered = countingSink.buffer()
        // Closing the buffer flushes its remaining bytes through the counting sink, so the last
        // progress call happens at this point.
        buffered.use {
            baseBody.writeTo(buffered)
        }
    }
}
