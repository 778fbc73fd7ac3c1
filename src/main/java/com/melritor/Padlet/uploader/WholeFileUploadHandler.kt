/*
 * Uploads a file from a content URI in one multipart request with the form field "file" and
 * returns the "url" string from the JSON response. The file body is wrapped in
 * ProgressRequestBody, which reports to UploadStateManager while the request is written. The
 * metrics tracker is credited only after a successful response has been parsed.
 */
package com.melritor.padlet.uploader

import android.content.ContentResolver
import android.net.Uri
import com.melritor.padlet.uploader.body.NativeFileRequestBody
import com.melritor.padlet.uploader.models.NativeFile
import http.await
import java.io.IOException
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/**
 * Handles uploading of whole files
 */
class WholeFileUploadHandler(
    private val httpClient: OkHttpClient,
    private val stateManager: UploadStateManager,
    private val metricsTracker: UploadNotifier
) {
    /**
     * Uploads a whole file as a multipart request.
     *
     * @param resolver The ContentResolver to access the file.
     * @param contentUri The Uri of the file to upload.
     * @param fileSize The size of the file to upload.
     * @param fileName The name of the file to upload.
     * @param endpoint The URL to upload the file to.
     * @param mimeType The MIME type of the file.
     * @param headers Additional headers to include in the upload request.
     *
     * @return The URL of the uploaded file if the upload was successful.
     *
     * @throws UploadError.UnhandledResponseStatusCode if the server did not respond with a successful status code.
     * @throws IOException if the response body is empty.
     * @throws JSONException if the response body cannot be parsed or has no URL.
     */
    @Throws(UploadError.UnhandledResponseStatusCode::class, IOException::class, JSONException::class)
    suspend fun uploadWholeFile(
        resolver: ContentResolver,
        contentUri: Uri,
        fileSize: Long,
        fileName: String?,
        endpoint: String,
        mimeType: String,
        headers: Map<String, String>?
    ): String {
        // Create a RequestBody instance from the file content
        val fileRequestBody = NativeFileRequestBody(NativeFile(contentUri, fileName.orEmpty(), fileSize, mimeType), resolver)

        // Construct the multipart request body
        val part = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName, fileRequestBody)
            .build()

        // Wrap the multipart body with a ProgressRequestBody to track upload progress
        val progressRequestBody = ProgressObservableRequestBody(part, object : ProgressObservableRequestBody.ProgressListener {
            // The raw progress, which counts the form's own bytes too, is capped at fileSize before
            // it is reported; retries are fixed at 0 and the chunk index at 1 for every callback.
            override fun onProgress(progress: Long) {
                stateManager.reportInProgress(
                    progress.coerceAtMost(
                        fileSize
                    ), fileSize, 0, 1
                )
            }
        })

        // Create the request
        val request = Request.Builder()
            .url(endpoint)
            .post(progressRequestBody)
            .apply {
                // Each header is set with header on the builder; a null map adds none.
                headers?.forEach { (key, value) -> header(key, value) }
            }
            .build()

        // Execute the request and process the response
        val response = httpClient.newCall(request).await()
        // The body is read in full before the status check, so the failure path can put the text
        // in the exception.
        val json = response.body?.string()

        if (response.isSuccessful) {
            // A success status with a null or empty body is treated as an IOException, not as a
            // JSON error.
            if (json.isNullOrEmpty()) {
                throw IOException("Empty response body")
            }
            val resultObject = JSONObject(json)
            // getString throws JSONException if "url" is missing, so nothing is recorded in that
            // case.
            val result = resultObject.getString("url")
            // The full fileSize is recorded only once a URL is in hand.
            metricsTracker.reportUploadedBytes(fileSize)
            return result
        } else {
            // Any status that fails the check is raised with its code and raw body text, which may
            // be null.
            throw UploadError.UnhandledResponseStatusCode(
                response.code,
                json
            )
        }
    }
}
