/*
 * Uploads a file to a resumable session URI in chunks, each sent with a Content-Range header.
 * uploadInChunks pulls chunks from a FileChunkReader and passes each to uploadChunk, which returns
 * null when the server reports the upload complete, or else the last byte offset the server has
 * stored. The reader then resumes from that offset, and failed chunks are retried with backoff. On
 * cancellation the reader's state is handed to the state manager, and the reader is always closed.
 */
package com.melritor.padlet.uploader

import android.content.ContentResolver
import android.net.Uri
import java.io.IOException
import java.util.concurrent.CancellationException
import http.await
import okhttp3.MediaType.Companion.toMediaType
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
        chunk: FileChunk,
        uploadUri: Uri,
        totalSize: Long,
        attemptNumber: Int,
        contentType: String
    ): Long? {
        // Reports progress at the chunk's start before any bytes are sent.
        stateManager.reportInProgress(chunk.startOffset, totalSize, attemptNumber, chunk.index)

        val request = Request.Builder().apply {
            url(uploadUri.toString())
            put(ProgressObservableRequestBody(
                chunk.data.toRequestBody(contentType.toMediaType()),
                object : ProgressObservableRequestBody.ProgressListener {
                    // bytesSent counts from the chunk's start, so it is added to startOffset to
                    // give the absolute position.
                    override fun onProgress(bytesSent: Long) {
                        stateManager.reportInProgress(
                            chunk.startOffset + bytesSent,
                            totalSize,
                            attemptNumber,
                            chunk.index
                        )
                    }
                }
            ))
            // For example, startOffset 0, endOffset 999 and totalSize 5000 give "bytes
            // 0-999/5000"; the end offset is inclusive.
            header(
                "Content-Range",
                "bytes ${chunk.startOffset}-${chunk.endOffsetInclusive}/$totalSize"
            )
        }.build()

        val response = httpClient.newCall(request).await()

        // 200 ends the upload; 308 reports the byte range the server has stored so far
        return response.use { when (response.code) {
            200 -> null
            308 -> parseRangeHeader(response.header("Range")
                ?: throw UploadError.MissingResponseHeader("Range"))
            else -> {
                // The response body goes into the error to help diagnose unexpected statuses.
                throw UploadError.UnhandledResponseStatusCode(response.code, response.body?.string())
            }
        } }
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
        var chunks: FileChunkReader? = null
        try {
            chunks = FileChunkReader(
                contentResolver = resolver,
                uri = sourceUri,
                startOffset = data.startOffset,
                chunkSize = UploadConfig.resolveChunkSize(data.chunkSize)
            ).also { resources.register(it) }

            stateManager.totalChunks = chunks.chunkCount
            // The retries of the chunk being sent.
            var attemptNumber = 0
            val retryManager = RetryManager(UploadConfig.retryConfig())

            var chunkInfo = chunks.next()
            while (chunkInfo != null) {
                try {
                    val result = uploadChunk(
                        chunk = chunkInfo,
                        uploadUri = resumeSessionURI,
                        totalSize = chunks.fileSize,
                        attemptNumber = attemptNumber,
                        contentType = data.mimeType
                    )

                    // A null result means the server finished, so endOffset + 1 is the total
                    // uploaded.
                    if (result == null) {
                        metricsTracker.reportUploadedBytes(chunkInfo.endOffsetInclusive + 1)
                        break
                    }

                    // The server may store less than was sent: if 0-999 was sent but Range ends at
                    // 499, the reader seeks to 500 and those bytes are sent again.
                    if (chunks.currentOffset != result + 1) {
                        chunks.seek(result + 1)
                    }

                    // Resetting after each success makes the retry budget apply to each chunk
                    // separately.
                    retryManager.reset()
                    attemptNumber = 0
                    chunkInfo = chunks.next()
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
                    attemptNumber++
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
