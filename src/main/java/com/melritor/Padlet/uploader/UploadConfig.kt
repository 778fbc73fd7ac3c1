/*
 * The rules of resumable uploads: how the server's Range header reads, how large a chunk may be
 * and how long to wait before each retry.
 */
package com.melritor.padlet.uploader

object UploadConfig {
    /** "bytes=0-262143": the second group is the last byte the server has stored. */
    val RangeRegex = Regex("""bytes=(\d+)-(\d+)""")

    /** Resumable sessions take chunks in whole multiples of 256 KiB (the last chunk excepted). */
    private const val CHUNK_GRANULARITY = 256 * 1024

    fun resolveChunkSize(chunkSize: Int): Int =
        maxOf(1, (chunkSize + CHUNK_GRANULARITY - 1) / CHUNK_GRANULARITY) * CHUNK_GRANULARITY

    /** Seconds to wait before each retry of a chunk; their count is the number of retries. */
    fun retryConfig(): List<Double> = listOf(1.0, 2.0, 4.0)
}
