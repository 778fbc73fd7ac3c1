/*
 * Runs one file upload. start() signals begin through the notifier, reports waiting with the file
 * size, then picks a path. With both a Context and an UploaderAPI, it fetches upload attributes
 * and then sends the whole file, or sends chunks to a resumable URL and marks the upload complete.
 * Otherwise it chunk-uploads straight to the supplied URI. Both handlers share the state manager
 * and notifier, and resources are released whatever the outcome.
 */
package com.melritor.padlet.uploader

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import okhttp3.OkHttpClient
import org.koin.core.component.KoinComponent
import java.util.UUID
import java.util.concurrent.CancellationException

/** Runs a single upload from start to finish. */
class UploadOperation(
    val uploadId: String = UUID.randomUUID().toString(),
    private val fileUri: Uri,
    private val options: UploadOptions,
    private val contentResolver: ContentResolver,
    private val httpClient: OkHttpClient = OkHttpClient(),
    private val context: Context? = null,
    initialUploadUri: Uri? = null,
    private var uploadUrl: String? = null
) : KoinComponent {

    /**
     * Falls back from options.fileName to the URI's last path segment, then to "unknown".
     */
    private val fileName: String
    /**
     * The legacy path uses this value unchanged, so it stays Uri.EMPTY unless a URI was given. The
     * resumable path overwrites it.
     */
    private var uploadUri: Uri = initialUploadUri ?: Uri.EMPTY
    /**
     * Read once on first use from the file descriptor's statSize, and 0 when no descriptor can be
     * opened.
     */
    private val fileSize: Long by lazy { queryFileSize() }

    /**
     * Prefers an instance registered in Koin, then one built from the context, otherwise null. The
     * condition in start() triggers this creation.
     */
    private val uploaderApi: UploaderAPI? by lazy { createUploaderApi() }

    private val stateManager: UploadStateManager
    private val notifier: UploadNotifier

    private val resources = UploadResources()
    private val chunkedUploadHandler: ChunkedUploadHandler
    private val wholeFileUploadHandler: WholeFileUploadHandler

    /**
     * fileName must be assigned first because the state manager receives it. Both handlers get the
     * same stateManager and notifier, so their reports flow through one place.
     */
    init {
        fileName = options.fileName ?: fileUri.lastPathSegment ?: "unknown"
        stateManager = UploadStateManager(uploadId, fileUri)
        notifier = UploadNotifier(uploadId)
        chunkedUploadHandler = ChunkedUploadHandler(httpClient, stateManager, notifier)
        wholeFileUploadHandler = WholeFileUploadHandler(httpClient, stateManager, notifier)
    }

    private fun queryFileSize(): Long =
        contentResolver.openFileDescriptor(fileUri, "r")?.use { pfd -> pfd.statSize } ?: 0L

    private fun createUploaderApi(): UploaderAPI? {
        val injected = getKoin().getOrNull<UploaderAPI>()
        if (injected != null) return injected
        val ctx = context
        return if (ctx != null) UploaderAPI.createUploader(ctx, httpClient) else null
    }

    fun setStateListener(listener: UploadStateManager.StateListener) {
        stateManager.listener = listener
    }

    /**
     * Ordinary exceptions are not rethrown but reported through reportError. Only cancellation
     * propagates to the caller.
     */
    suspend fun start() {
        try {
            notifier.begin()
            stateManager.reportWaiting(fileSize, 0)

            if (context != null && uploaderApi != null) {
                performModernUpload()
            } else {
                performLegacyUpload()
            }

            notifier.finish(true)
        } catch (e: CancellationException) {
            notifier.finish(false, e)
            stateManager.reportCanceled()
            throw e
        } catch (e: Exception) {
            notifier.finish(false, e)
            stateManager.reportError(e)
        } finally {
            // Runs on success, failure and cancellation alike.
            resources.release()
        }
    }

    private suspend fun performLegacyUpload() {
        chunkedUploadHandler.uploadInChunks(contentResolver, fileUri, uploadUri, options, resources)
        stateManager.reportFinished()
    }

    private suspend fun performModernUpload() {
        val api = uploaderApi ?: throw IllegalStateException("UploaderAPI is required for modern upload")
        val uploadAttributes = api.getUploadAttributes(
            uniqueId = uploadId,
            fileName = fileName,
            fileSize = fileSize,
            mimeType = options.mimeType,
            maxFileSize = options.maxFileSize ?: (2L * 1024 * 1024 * 1024),
            title = options.title,
            injectedHeaders = options.injectedHeaders,
        )

        when (uploadAttributes) {
            is UploaderAPI.UploadAttributesResponse.NonResumable -> {
                stateManager.targetUri = Uri.parse(uploadAttributes.url)
                val padletFile = wholeFileUploadHandler.uploadWholeFile(
                    resolver = contentResolver,
                    contentUri = fileUri,
                    fileSize = fileSize,
                    fileName = fileName,
                    endpoint = uploadAttributes.url,
                    mimeType = options.mimeType,
                    headers = options.injectedHeaders,
                )
                stateManager.reportFinished(padletFile)
            }
            is UploaderAPI.UploadAttributesResponse.Resumable -> {
                // A URL passed to the constructor skips the request and is reused as is.
                if (uploadUrl == null) {
                    // The size is sent only when the attributes demand it, otherwise null.
                    val initSize = if (uploadAttributes.fields.hardFileSizeLimit) fileSize else null
                    uploadUrl = api.requestUploadUrl(
                        signedInitUrl = uploadAttributes.signedInitUrl,
                        mimeType = options.mimeType,
                        fileSize = initSize,
                    )
                }

                val url = uploadUrl ?: throw IllegalStateException("Upload URL is required")
                // Replaces the default so the chunk handler targets the session URL.
                uploadUri = Uri.parse(url)
                stateManager.targetUri = uploadUri

                chunkedUploadHandler.uploadInChunks(contentResolver, fileUri, uploadUri, options, resources)

                // Completion sends the resumable fields of the attributes response back.
                val padletFile = api.markUploadAsComplete(
                    completionUrl = uploadAttributes.fields.completionUrl,
                    postbackUrl = uploadAttributes.fields.postbackUrl,
                    maxFileSize = uploadAttributes.fields.maxFileSize,
                    uploaderId = uploadAttributes.fields.uploaderId,
                    uploadedUrl = uploadAttributes.fields.uploadedUrl,
                )
                stateManager.reportFinished(padletFile)
            }
        }
    }
}
