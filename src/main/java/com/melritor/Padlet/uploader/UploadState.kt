/*
 * Models each stage of a file upload as an immutable value and turns it into a string-keyed map.
 * Every state carries the upload id, the source file, the target and a status that is fixed per
 * subtype. States that report progress get their byte and chunk counters from the shared
 * WithProgress base. Each toMap override adds its keys to the parent's map with `+`.
 */
package com.melritor.padlet.uploader

import android.net.Uri
import java.util.UUID

sealed interface UploadState {
    val id: UUID
    val fileUri: Uri
    val targetUri: Uri
    val status: UploadStatus

    /**
     * Ids and URIs become strings through toString, so the common keys hold plain strings apart
     * from the status value.
     */
    open fun toMap(): Map<String, Any> = mapOf(
        "uploadId" to id.toString(),
        "fileUri" to fileUri.toString(),
        "targetUrl" to targetUri.toString(),
        "status" to status.value,
    )

    sealed class WithProgress : UploadState {
        abstract val uploadedBytes: Long
        abstract val totalBytes: Long
        abstract val chunkIndex: Int
        abstract val totalChunks: Int

        // Map addition keeps the four base keys and appends the counters; if a key were repeated,
        // the right-hand value would win.
        override fun toMap(): Map<String, Any> = super.toMap() + mapOf(
            "uploadedBytes" to uploadedBytes,
            "totalBytes" to totalBytes,
            "chunkIndex" to chunkIndex,
            "totalChunks" to totalChunks,
        )
    }

    data class Started(
        override val id: UUID,
        override val fileUri: Uri,
        override val targetUri: Uri,
        override val totalBytes: Long,
        override val totalChunks: Int,
    ) : WithProgress() {
        /**
         * Only totalBytes and totalChunks come from the caller; a started upload always reports
         * zero bytes sent and chunk index 0.
         */
        override val status: UploadStatus = UploadStatus.STARTED
        override val uploadedBytes: Long = 0L
        override val chunkIndex: Int = 0
    }

    data class InProgress(
        override val id: UUID,
        override val fileUri: Uri,
        override val targetUri: Uri,
        override val uploadedBytes: Long,
        override val totalBytes: Long,
        override val chunkIndex: Int,
        override val totalChunks: Int,
    ) : WithProgress() {
        override val status: UploadStatus = UploadStatus.IN_PROGRESS
    }

    /**
     * Finished implements UploadState directly, so its map has no byte or chunk counters.
     */
    data class Finished(
        override val id: UUID,
        override val fileUri: Uri,
        override val targetUri: Uri,
    ) : UploadState {
        override val status: UploadStatus = UploadStatus.FINISHED
    }

    /**
     * Canceled still carries the counters passed to it, so its map includes the progress fields.
     */
    data class Canceled(
        override val id: UUID,
        override val fileUri: Uri,
        override val targetUri: Uri,
        override val uploadedBytes: Long,
        override val totalBytes: Long,
        override val chunkIndex: Int,
        override val totalChunks: Int,
    ) : WithProgress() {
        override val status: UploadStatus = UploadStatus.CANCELED
    }

    data class Failed(
        override val id: UUID,
        override val fileUri: Uri,
        override val targetUri: Uri,
        val error: Exception,
    ) : UploadState {
        override val status: UploadStatus = UploadStatus.FAILED

        /**
         * The error details sit under one nested key, and a null message falls back to "Upload
         * failed".
         */
        override fun toMap(): Map<String, Any> = super.toMap() + mapOf(
            "error" to mapOf(
                "name" to error::class.simpleName,
                "message" to (error.message ?: "Upload failed"),
                "stackTrace" to error.stackTraceToString(),
            ),
        )
    }
}
