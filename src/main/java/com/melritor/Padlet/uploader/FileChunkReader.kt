/*
 * Reads a content URI in fixed-size chunks, starting from a given byte offset. The constructor
 * reads the file size, works out the chunk count and opens a stream skipped to the start offset.
 * Each next() call then returns a chunk and advances currentOffset and the chunk index. seek()
 * reopens the stream at a new offset but leaves the index unchanged. The reader owns the stream
 * until close().
 */
package com.melritor.padlet.uploader

import android.content.ContentResolver
import android.net.Uri

import java.io.Closeable
import java.io.InputStream

import kotlin.math.ceil
import kotlin.math.min

internal class FileChunkReader(
    private val contentResolver: ContentResolver,
    private val uri: Uri,
    val startOffset: Long,
    private val chunkSize: Int,
) : Closeable {
    val fileSize: Long
    val totalBytesToUpload: Long
    val chunkCount: Int

    var currentOffset: Long = startOffset
        private set
    var nextChunkIndex: Int = 0
        private set

    private var inputStream: InputStream? = null
    private var buffer: ByteArray

    init {
        val fileDescriptor = contentResolver.openFileDescriptor(uri, "r")
        fileSize = fileDescriptor?.use { it.statSize } ?: 0
        buffer = ByteArray(chunkSize)
        totalBytesToUpload = fileSize - startOffset
        currentOffset = startOffset
        // Rounds up: 1000 bytes left with 400-byte chunks gives 3 chunks, and a chunk size of zero
        // gives 0.
        chunkCount = if (chunkSize > 0) ceil(totalBytesToUpload.toDouble() / chunkSize).toInt() else 0
        resetInputStream()
    }

    fun next(): FileChunk? {
        if (fileSize - currentOffset <= 0) {
            inputStream?.close()
            inputStream = null
            return null
        }

        val stream = this.inputStream ?: return null
        val length = min(fileSize - currentOffset, chunkSize.toLong()).toInt()
        // A single read may return fewer bytes than requested; the chunk then holds only those
        // bytes and the offset advances by that amount.
        val bytesRead = stream.read(buffer, 0, length)
        if (bytesRead <= 0) {
            stream.close()
            inputStream = null
            return null
        }

        val index = nextChunkIndex++
        val chunkData = buffer.copyOf(bytesRead)
        val chunk = FileChunk(index, currentOffset, chunkData)
        currentOffset += bytesRead
        return chunk
    }

    fun seek(offset: Long) {
        currentOffset = offset
        resetInputStream()
    }

    override fun close() {
        inputStream?.close()
        inputStream = null
    }

    private fun resetInputStream() {
        if (uri == Uri.EMPTY) {
            return
        }

        inputStream?.close()
        inputStream = contentResolver.openInputStream(uri)?.also { stream ->
            stream.skip(currentOffset)
        }
    }
}
