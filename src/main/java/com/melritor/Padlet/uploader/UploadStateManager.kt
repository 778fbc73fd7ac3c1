/*
 * Turns upload events for a single upload ID into UploadState values and passes them to one
 * optional listener. Every report method builds a state and hands it to sendStateUpdate, which
 * launches the callback in a main-thread coroutine. The listener therefore runs on the main
 * thread, and whichever listener is set when that coroutine runs receives the update. Error and
 * Finished states carry the file name, while the progress, in-progress and waiting states carry
 * only the ID.
 */
package com.melritor.padlet.uploader

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Manages the state of file uploads by reporting progress, completion, and errors to other components via callbacks.
 */
class UploadStateManager(private val uploadId: String, private val fileName: String) {

    /**
     * An interface for receiving updates about the state of file uploads.
     */
    fun interface StateListener {
        /**
         * Called when the state of an upload changes.
         *
         * @param state The new state of the upload.
         */
        fun onStateChanged(state: UploadState)
    }

    /**
     * The listener responsible for handling upload state updates.
     */
    var listener: StateListener? = null

    /**
     * Sends an update about the state of an upload.
     *
     * @param state The new state of the upload.
     */
    private fun sendStateUpdate(state: UploadState) {
        // Each call creates a new MainScope, so no shared job links the updates or cancels them.
        MainScope().launch {
            // The listener is read when the coroutine runs, not when the report was made; if it is
            // null, the update is dropped.
            listener?.onStateChanged(state)
        }
    }

    /**
     * Reports progress on an upload.
     *
     * @param bytesUploaded The number of bytes uploaded.
     * @param totalBytes The total number of bytes to upload.
     * @param retries The number of retries attempted.
     * @param chunkIndex The index of the current chunk being uploaded.
     */
    fun reportProgress(bytesUploaded: Long = 0, totalBytes: Long = 0, retries: Int = 0, chunkIndex: Int = 0) {
        sendStateUpdate(UploadState.Progress(uploadId, bytesUploaded, totalBytes, retries, chunkIndex))
    }

    /**
     * Reports progress on an upload.
     *
     * @param chunk The chunk whose progress is reported, or null to report no progress.
     */
    fun reportChunk(chunk: UploadChunk?) {
        // bytesUploaded is the length of this one chunk, not a running total. Example: startOffset
        // 4096, endOffset 8192, attempts 3 and fileSize 10000 report 4096 bytes of 10000 with 2
        // retries. An attempts value of 0 would give -1 and is clamped to 0, and a null chunk
        // reports all zeros.
        reportProgress(
            bytesUploaded = chunk?.let { it.endOffset - it.startOffset } ?: 0,
            totalBytes = chunk?.fileSize ?: 0,
            retries = chunk?.let { it.attempts - 1 }?.coerceAtLeast(0) ?: 0,
            chunkIndex = chunk?.chunkIndex ?: 0
        )
    }

    /**
     * Reports that an upload has encountered an error.
     *
     * @param error The exception that caused the error.
     */
    fun reportError(error: Exception) {
        sendStateUpdate(UploadState.Error(uploadId, fileName, error))
    }

    /**
     * Reports that an upload has finished successfully.
     *
     * @param url The URL of the uploaded file, if applicable.
     */
    fun reportFinished(url: String? = null) {
        sendStateUpdate(UploadState.Finished(uploadId, fileName, url))
    }

    /**
     * Reports progress on an upload.
     *
     * @param bytesUploaded The number of bytes uploaded.
     * @param totalBytes The total number of bytes to upload.
     * @param retries The number of retries attempted.
     * @param chunkIndex The index of the current chunk being uploaded.
     */
    fun reportInProgress(bytesUploaded: Long, totalBytes: Long, retries: Int, chunkIndex: Int) {
        // This builds an InProgress state, not the Progress state that reportProgress sends, even
        // though both take the same four values.
        sendStateUpdate(
            UploadState.InProgress(
                uploadId,
                bytesUploaded,
                totalBytes,
                retries,
                chunkIndex
            )
        )
    }

    /**
     * Reports that an upload is waiting.
     *
     * @param duration The duration the upload is waiting for.
     * @param chunkIndex The index of the current chunk being uploaded.
     */
    fun reportWaiting(duration: Long, chunkIndex: Int) {
        sendStateUpdate(UploadState.Waiting(uploadId, duration, chunkIndex))
    }
}
