/*
 * Uploads a file to a resumable session URI in chunks, each sent with a Content-Range header.
 * uploadInChunks pulls chunks from a ChunkReader and passes each to uploadChunk, which returns
 * null when the server reports the upload complete, or else the last byte offset the server has
 * stored. The reader then resumes from that offset, and failed chunks are retried with backoff. On
 * cancellation the reader's state is handed to the state manager, and the reader is always closed.
 */
package com.melritor.padlet.uploader

import android.content.ContentResolver
import android.net.Uri
import java.io.IOException
import java.util.concurrent.CancellationException
import network.executeAsync
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ChunkedUploadHandler(
    private val httpClient: OkHttpClient,
    private val stateManager: UploadStateManager,
    private val metricsTracker: UploadNotifier
) {
    /**
     * Takes the second capture group of UploadConfig.RangeRegex as a Long; throws
     * InvalidResponseHeader if nothing matches or the group is not a number.
     */
    private fun parseRangeHeader(header: String): Long {
        val matches = UploadConfig.RangeRegex.find(header)
            ?: throw UploadError.InvalidResponseHeader("Range", header)

        return matches.groups[2]?.value?.toLongOrNull()
            ?: throw UploadError.InvalidResponseHeader("Range", header)
    }

    /**
     * Returns null when the server answers 200, or the parsed Range end offset when it answers
     * 308; any other status throws.
     */
    private suspend fun uploadChunk(
        chunk: Chunk,
        uploadUri: Uri,
        totalSize: Long,
        attemptOffset: Long,
        attemptNumber: Int,
        contentType: String
    ): Long? {
        // Reports progress at the chunk's start before any bytes are sent.
        stateManager.reportInProgress(chunk.startOffset(), attemptOffset, chunk.index(), attemptNumber)

        val request = Request.Builder().apply {
            url(uploadUri.toString())
            i(ProgressRequestBody(
                chunk.bytes().toRequestBody(MediaType.c(contentType)),
                object : ProgressRequestBody.Listener {
                    // bytesSent counts from the chunk's start, so it is added to startOffset to
                    // give the absolute position.
                    override fun onProgress(bytesSent: Long) {
                        stateManager.reportInProgress(
                            chunk.startOffset() + bytesSent,
                            attemptOffset,
                            chunk.index(),
                            attemptNumber
                        )
                    }
                }
            ))
            // For example, startOffset 0, endOffset 999 and totalSize 5000 give "bytes
            // 0-999/5000"; the end offset is inclusive.
            e(
                "Content-Range",
                "bytes ${chunk.startOffset()}-${chunk.endOffset()}/$totalSize"
            )
        }.build()

        val response = httpClient.newCall(request).executeAsync()

        // 200 ends the upload; 308 reports the byte range the server has stored so far
        return when (response.code) {
            200 -> null
            308 -> parseRangeHeader(response.header("Range")
                ?: throw UploadError.MissingResponseHeader("Range"))
            else -> {
                // The response body goes into the error to help diagnose unexpected statuses.
                throw UploadError.UnhandledResponseStatusCode(response.code, response.body?.string())
            }
        }
    }


    suspend fun uploadInChunks(
        resolver: ContentResolver,
        sourceUri: Uri,
        resumeSessionURI: Uri,
        data: UploadOptions,
        resources: UploadResources
    ) {
        // Declared outside the try so that the cancellation handler and finally can reach the
        // reader.
        var chunks: ChunkReader? = null
        try {
            chunks = ChunkReader(
                resolver = resolver,
                sourceUri = sourceUri,
                startOffset = data.startOffset,
                chunkSize = UploadConfig.resolveChunkSize(data.chunkSize)
            ).also { resources.register(it) }

            var attemptOffset = chunks.attemptOffset()
            var attemptNumber = chunks.attemptNumber()
            val retryManager = RetryManager(UploadConfig.retryConfig())

            var chunkInfo = chunks.nextChunk()
            while (chunkInfo != null) {
                try {
                    val result = uploadChunk(
                        chunk = chunkInfo,
                        uploadUri = resumeSessionURI,
                        totalSize = chunks.totalSize(),
                        attemptOffset = attemptOffset,
                        attemptNumber = attemptNumber,
                        contentType = data.mimeType
                    )

                    // A null result means the server finished, so endOffset + 1 is the total
                    // uploaded.
                    if (result == null) {
                        metricsTracker.reportUploadedBytes(chunkInfo.endOffset() + 1)
                        break
                    }

                    // The server may store less than was sent: if 0-999 was sent but Range ends at
                    // 499, the reader seeks to 500 and those bytes are sent again.
                    if (chunks.position() != result + 1) {
                        chunks.seek(result + 1)
                    }

                    // Resetting after each success makes the retry budget apply to each chunk
                    // separately.
                    retryManager.reset()
                    chunkInfo = chunks.nextChunk()
                    metricsTracker.reportUploadedBytes(result + 1)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    val error = when (e) {
                        is UploadError -> e
                        is IOException -> UploadError.NetworkError(e)
                        else -> throw e
                    }
                    // Throws when the error is not retryable or the retries are used up.
                    if (!error.canRetry || !retryManager.canRetry()) {
                        throw error
                    }
                    // chunkInfo is unchanged, so the loop resends the same chunk.
                    retryManager.backoff()
                }
            }
        }
        catch (e: CancellationException) {
            stateManager.reportChunk(chunks)
            throw e
        }
        finally {
            chunks?.close()
        }
    }
}
