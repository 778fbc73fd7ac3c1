/*
 * Turns upload events for a single upload ID into UploadState values and passes them to one
 * optional listener. Every report method builds a state and hands it to sendStateUpdate, which
 * launches the callback in a main-thread coroutine. The listener therefore runs on the main
 * thread, and whichever listener is set when that coroutine runs receives the update. Every state
 * carries the upload's id, its file and its target; a finished upload's target is the uploaded
 * file's URL.
 */
package com.melritor.padlet.uploader

import android.net.Uri
import java.util.UUID
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Manages the state of file uploads by reporting progress, completion, and errors to other components via callbacks.
 */
class UploadStateManager(uploadId: String, private val fileUri: Uri) {
    private val id = UUID.fromString(uploadId)

    /** Where the file is sent, once known. */
    var targetUri: Uri = Uri.EMPTY

    /** The chunks the file is sent in. */
    var totalChunks = 1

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
     * Reports the progress an upload had when it was cancelled.
     *
     * @param bytesUploaded The number of bytes uploaded.
     * @param totalBytes The total number of bytes to upload.
     * @param retries The number of retries attempted.
     * @param chunkIndex The index of the current chunk being uploaded.
     */
    fun reportCanceled(bytesUploaded: Long = 0, totalBytes: Long = 0, retries: Int = 0, chunkIndex: Int = 0) {
        sendStateUpdate(UploadState.Canceled(id, fileUri, targetUri, bytesUploaded, totalBytes, chunkIndex, totalChunks))
    }

    /**
     * Reports the progress of a chunked upload when it was cancelled.
     *
     * @param chunks The reader of the upload's chunks, or null to report no progress.
     */
    internal fun reportChunk(chunks: FileChunkReader?) {
        // The bytes read so far and the index of the next chunk; a null reader reports all zeros.
        reportCanceled(
            bytesUploaded = chunks?.currentOffset ?: 0,
            totalBytes = chunks?.fileSize ?: 0,
            chunkIndex = chunks?.nextChunkIndex ?: 0
        )
    }

    /**
     * Reports that an upload has encountered an error.
     *
     * @param error The exception that caused the error.
     */
    fun reportError(error: Exception) {
        sendStateUpdate(UploadState.Failed(id, fileUri, targetUri, error))
    }

    /**
     * Reports that an upload has finished successfully.
     *
     * @param url The URL of the uploaded file, if applicable.
     */
    fun reportFinished(url: String? = null) {
        url?.let { targetUri = Uri.parse(it) }
        sendStateUpdate(UploadState.Finished(id, fileUri, targetUri))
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
        // This builds an InProgress state, not the Canceled state that reportCanceled sends, even
        // though both take the same four values; the state has no place for the retries.
        sendStateUpdate(
            UploadState.InProgress(
                id,
                fileUri,
                targetUri,
                bytesUploaded,
                totalBytes,
                chunkIndex,
                totalChunks
            )
        )
    }

    /**
     * Reports that an upload has started and waits for its first bytes to be sent.
     *
     * @param totalBytes The total number of bytes to upload.
     * @param chunkIndex The index of the current chunk being uploaded (a started upload is at 0).
     */
    fun reportWaiting(totalBytes: Long, chunkIndex: Int) {
        sendStateUpdate(UploadState.Started(id, fileUri, targetUri, totalBytes, totalChunks))
    }
}
