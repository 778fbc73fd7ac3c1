/*
 * Serves byte ranges from a single content-resolver stream. currentOffset tracks how far the
 * stream has advanced. Chunks are cached in a CircularBufferMap constructed with 3 and keyed by
 * the exact offset and length. canReadBlobData answers whether readBlobData will pass its offset
 * check, which holds when the range starts at or past the stream position or is already cached.
 */
package com.melritor.padlet.uploader.body

import android.content.ContentResolver
import android.net.Uri
import com.melritor.padlet.foundation.datastructures.CircularBufferMap
import java.io.InputStream

// Reads a file forward only, keeping the most recent chunks cached for repeated reads.
class NativeFileChunkBuffer(
    fileUri: Uri,
    contentResolver: ContentResolver,
) {
    private val inputStream: InputStream =
        requireNotNull(contentResolver.openInputStream(fileUri))
    private val cachedChunks = CircularBufferMap<ChunkDescriptor, ByteArray>(3)
    private var currentOffset = 0L

    fun canReadBlobData(
        offset: Long,
        length: Int,
    ): Boolean = offset >= currentOffset || cachedChunks.containsKey(ChunkDescriptor(offset, length))

    fun readBlobData(
        offset: Long,
        length: Int,
    ): ByteArray {
        val cacheHit = cachedChunks[ChunkDescriptor(offset, length)]
        if (cacheHit != null) {
            return cacheHit
        }

        // The stream cannot rewind, so an uncached range behind the position fails.
        if (offset < currentOffset) error("Offset is before readable point")
        // The array always has length bytes, and if the file ends first its tail stays zero.
        val chunk = ByteArray(length)
        // skip may skip less than asked, so it is retried until the offset is reached or it makes
        // no progress.
        while (offset > currentOffset) {
            val skipped = inputStream.skip(offset - currentOffset)
            if (skipped <= 0) break
            currentOffset += skipped
        }
        // Reads until the chunk is full or the file ends; the offset moves by what was read.
        var filled = 0
        while (filled < length) {
            val read = inputStream.read(chunk, filled, length - filled)
            if (read < 0) break
            filled += read
        }
        currentOffset += filled

        // Hits need the same offset and length: after reading (0, 10), asking for (0, 5) misses
        // and throws, because currentOffset is already 10.
        cachedChunks[ChunkDescriptor(offset, length)] = chunk

        return chunk
    }

    fun close() = inputStream.close()

    fun available(): Int = inputStream.available()

    /**
     * Data-class equality on both fields is what makes the cache lookup match by value.
     */
    private data class ChunkDescriptor(
        private val offset: Long,
        private val length: Int,
    )
}
