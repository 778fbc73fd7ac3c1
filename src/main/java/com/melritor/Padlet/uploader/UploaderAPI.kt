/*
 * Talks to a media upload service over HTTP in three coroutine calls that run on the IO
 * dispatcher. getUploadAttributes asks the configured host how a file should be uploaded and
 * decodes one of two response shapes. For the resumable shape, requestUploadUrl opens a Google
 * Cloud Storage style resumable session from the signed init URL and returns its session URL.
 * markUploadAsComplete then posts the resumable fields back to the completion URL. The first and
 * last calls read a bearer token from SecurePrefs under the key "token", and any failure surfaces
 * as IOException.
 */
package com.melritor.padlet.uploader

import android.content.Context
import android.net.Uri
import com.melritor.padlet.securestore.SecurePrefs
import http.await
import serverconfig.ServerConfig
import serverconfig.ServerConfigReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.koin.core.component.KoinComponent
import java.io.IOException

/**
 * Holds one OkHttpClient, one config reader and one SecurePrefs, and shares them across all
 * calls, so the three calls can run concurrently without any per-call setup.
 */
class UploaderAPI(
    context: Context,
    private val httpClient: OkHttpClient,
    private val serverConfigProvider: ServerConfigReader,
) : KoinComponent {
    companion object {
        fun createUploader(
            context: Context,
            httpClient: OkHttpClient,
        ): UploaderAPI {
            return UploaderAPI(context, httpClient, DefaultConfigProvider())
        }

        /**
         * Supplies a fixed StateFlow, so configFlow.first() in getUploadAttributes returns at once
         * and never suspends.
         */
        private class DefaultConfigProvider : ServerConfigReader {
            private val configFlow = MutableStateFlow<ServerConfig?>(ServerConfig("app.example", "", null))

            override fun getConfigFlow() = configFlow
        }
    }

    private val tokenStore = SecurePrefs(context)

    /**
     * Shared by every decode below. Unknown response keys are dropped. A null sent for a non-null
     * field that has a default falls back to that default, so "resumable": null still decodes.
     */
    private val json =
        Json {
            ignoreUnknownKeys = true
            isLenient = true
            coerceInputValues = true
        }

    suspend fun getUploadAttributes(
        uniqueId: String,
        fileName: String,
        fileSize: Long,
        mimeType: String,
        maxFileSize: Long,
        title: String?,
        injectedHeaders: Map<String, String>?,
    ): UploadAttributesResponse =
        withContext(Dispatchers.IO) {
            val token = tokenStore.getItem("token")
            if (token == null) {
                throw IOException("No authentication token found")
            }

            val serverConfig =
                serverConfigProvider.getConfigFlow().first() ?: throw IOException("Server configuration not available")
            val baseUrl = "https://${serverConfig.host}"
            // Uri.Builder percent-encodes each appended value, so a filename of "a b.png" goes out
            // as filename=a%20b.png.
            val urlBuilder = Uri.parse("$baseUrl/media/upload_attributes.json").buildUpon()

            // URL encode each parameter value
            urlBuilder.appendQueryParameter("unique", uniqueId)
            urlBuilder.appendQueryParameter("resumable", "true")
            // Sizes are sent as decimal strings, so a fileSize of 1048576 becomes
            // fileSize=1048576.
            urlBuilder.appendQueryParameter("fileSize", fileSize.toString())
            urlBuilder.appendQueryParameter("filename", fileName)
            urlBuilder.appendQueryParameter("contentType", mimeType)
            urlBuilder.appendQueryParameter("maxFileSize", maxFileSize.toString())

            // The title parameter is left out entirely when it is null, rather than sent empty.
            title?.let { urlBuilder.appendQueryParameter("title", title) }

            val requestBuilder =
                Request
                    .Builder()
                    .url(urlBuilder.build().toString())
                    .addHeader("Authorization", "Bearer $token")
                    .get()

            // addHeader appends rather than replaces. A key that appears in both the server
            // headers and injectedHeaders is sent twice, after the Authorization header.
            serverConfig.headers?.forEach { (key, value) ->
                requestBuilder.addHeader(key, value)
            }

            injectedHeaders?.forEach { (key, value) ->
                requestBuilder.addHeader(key, value)
            }

            val request = requestBuilder.build()
            val response =
                httpClient
                    .newCall(request)
                    .await()
            if (!response.isSuccessful) {
                response.close()
                throw IOException("Failed to get upload attributes: ${response.code}")
            }
            // A body can be read only once, so it is kept as a string for both the flag check and
            // the typed decode; reading it closes the response.
            val responseBody = response.body?.string() ?: throw IOException("Empty response body")

            // The "resumable" flag decides which response shape is decoded
            val responseJson = json.parseToJsonElement(responseBody) as JsonObject
            // A missing or null flag counts as false and selects NonResumable. The top-level JSON
            // must be an object for the cast to succeed.
            val isResumable = responseJson["resumable"]?.jsonPrimitive?.booleanOrNull ?: false

            if (isResumable) {
                json.decodeFromString<UploadAttributesResponse.Resumable>(responseBody)
            } else {
                json.decodeFromString<UploadAttributesResponse.NonResumable>(responseBody)
            }
        }

    /**
     * Posts a JSON MarkUploadCompleteRequest to completionUrl with the bearer token. Its
     * parameters line up with Resumable.ResumableFields, and it returns the "url" field of the
     * reply.
     */
    suspend fun markUploadAsComplete(
        completionUrl: String,
        postbackUrl: String,
        maxFileSize: Long,
        uploaderId: Long,
        uploadedUrl: String,
    ): String =
        withContext(Dispatchers.IO) {
            val token = tokenStore.getItem("token")
            if (token == null) {
                throw IOException("No authentication token found")
            }

            val requestBody =
                MarkUploadCompleteRequest(
                    postbackUrl = postbackUrl,
                    maxFileSize = maxFileSize,
                    uploaderId = uploaderId,
                    uploadedUrl = uploadedUrl,
                )

            // completeResumable is written even at its default of true (@EncodeDefault), although
            // this Json leaves other defaults out.
            val jsonBody = json.encodeToString(MarkUploadCompleteRequest.serializer(), requestBody)
            val body = jsonBody.toRequestBody("application/json".toMediaType())

            val request =
                Request
                    .Builder()
                    .url(completionUrl)
                    .addHeader("Authorization", "Bearer $token")
                    .post(body)
                    .build()

            val response =
                httpClient
                    .newCall(request)
                    .await()
            if (!response.isSuccessful) {
                response.close()
                throw IOException("Failed to mark upload as complete: ${response.code}")
            }

            val responseBody = response.body?.string() ?: throw IOException("Empty response body")
            json.decodeFromString<MarkUploadCompleteResponse>(responseBody).url
        }

    /**
     * Opens a resumable session without the token, since the signed URL carries its own
     * authorisation. Only a 201 reply counts as success, and its Location header is returned as
     * the session URL.
     */
    suspend fun requestUploadUrl(
        signedInitUrl: String,
        mimeType: String,
        fileSize: Long?,
    ): String =
        withContext(Dispatchers.IO) {
            val requestBuilder =
                Request
                    .Builder()
                    .url(signedInitUrl)
                    .post("".toRequestBody(null)) // POST with empty body
                    .addHeader("Content-Type", mimeType)
                    .addHeader("Content-Length", "0")
                    .addHeader("X-Goog-Resumable", "start")

            // The total size is declared only when the caller knows it. With a null fileSize, the
            // session is opened without a declared length.
            fileSize?.let {
                requestBuilder.addHeader("X-Upload-Content-Length", fileSize.toString())
            }

            val request = requestBuilder.build()

            val response =
                httpClient
                    .newCall(request)
                    .await()
            // Only the status and the headers are read.
            response.close()
            // Any other status throws, including other 2xx codes such as 200.
            if (response.code != 201) {
                throw IOException("Unexpected status code: ${response.code}")
            }

            response.header("Location") ?: throw IOException("Missing location header")
        }

    /**
     * Wire form of the completion request. The snake_case names map the Kotlin properties to the
     * server's keys.
     */
    @Serializable
    data class MarkUploadCompleteRequest(
        @OptIn(ExperimentalSerializationApi::class)
        @EncodeDefault @SerialName("completeResumable") val completeResumable: Boolean = true,
        @SerialName("postback_url") val postbackUrl: String,
        @SerialName("max_file_size") val maxFileSize: Long,
        @SerialName("uploader_id") val uploaderId: Long,
        @SerialName("uploaded_url") val uploadedUrl: String,
    )

    /**
     * The private backing field is what gets serialized under "url", and the public getter only
     * reads it.
     */
    @Serializable
    data class MarkUploadCompleteResponse(
        @SerialName("url") private val _url: String,
    ) {
        val url: String get() = _url
    }

    sealed class UploadAttributesResponse {
        @Serializable
        @SerialName("non_resumable")
        data class NonResumable(
            @SerialName("resumable") val resumable: Boolean = false,
            @SerialName("url") private val _url: String,
            @SerialName("expiration") val expiration: String,
            @SerialName("max_size") val maxSize: Long,
            @SerialName("fields") val fields: NonResumableFields,
        ) : UploadAttributesResponse() {
            val url: String get() = _url

            /**
             * Form fields returned for a non-resumable upload. Every field is required, so a
             * missing key makes the decode fail.
             */
            @Serializable
            data class NonResumableFields(
                @SerialName("key") val key: String,
                @SerialName("destination_directory") val destinationDirectory: String,
                @SerialName("transcode") val transcode: Boolean,
                @SerialName("app_id") val appId: Long,
                @SerialName("uploader_id") val uploaderId: Long,
                @SerialName("max_file_size") val maxFileSize: Long,
            )
        }

        @Serializable
        @SerialName("resumable")
        data class Resumable(
            @SerialName("resumable") val resumable: Boolean = true,
            @SerialName("fields") private val _fields: ResumableFields,
            @SerialName("signed_init_url") private val _signedInitUrl: String,
        ) : UploadAttributesResponse() {
            val fields: ResumableFields get() = _fields
            val signedInitUrl: String get() = _signedInitUrl

            /**
             * Carries the values markUploadAsComplete needs. completionUrl becomes the POST
             * target, and the other fields are passed through unchanged as postback_url,
             * max_file_size, uploader_id and uploaded_url.
             */
            @Serializable
            data class ResumableFields(
                @SerialName("completion_url") private val _completionUrl: String,
                @SerialName("postback_url") private val _postbackUrl: String,
                @SerialName("max_file_size") private val _maxFileSize: Long,
                @SerialName("uploader_id") private val _uploaderId: Long,
                @SerialName("uploaded_url") private val _uploadedUrl: String,
                @SerialName("hard_file_size_limit") private val _hardFileSizeLimit: Boolean,
            ) {
                val completionUrl: String get() = _completionUrl
                val postbackUrl: String get() = _postbackUrl
                val maxFileSize: Long get() = _maxFileSize
                val uploaderId: Long get() = _uploaderId
                val uploadedUrl: String get() = _uploadedUrl
                val hardFileSizeLimit: Boolean get() = _hardFileSizeLimit
            }
        }
    }
}
