/*
 * Fetches a page of walls from the padlet.com walls API using a bearer token read from local
 * storage. The request is built on the IO dispatcher, then OkHttp's callback is bridged into the
 * suspending caller, and the JSON reply is decoded into the wall list.
 */
package com.melritor.padlet.widgethelper.widget

import android.content.Context
import android.net.Uri
import com.melritor.Padlet.widget.model.FilterType
import com.melritor.Padlet.widget.model.SortType
import com.melritor.Padlet.widget.model.Wall
import com.melritor.Padlet.widget.model.WallsResponse
import com.melritor.padlet.securestore.SecurePrefs
import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal class WidgetAPI(context: Context) {
    /**
     * Used only to read the "token" value; all network traffic goes through httpClient.
     */
    private val securePrefs = SecurePrefs(context)
    /**
     * Created on the first fetch and reused by later ones, so its dispatcher sees every call this
     * instance starts.
     */
    private val httpClient by lazy { OkHttpClient() }
    private val json by lazy { Json { ignoreUnknownKeys = true } }

    /**
     * Returns null only when no token is stored; a network failure, an error reply or a reply with
     * no body all give an empty list, so callers can tell a missing token from an empty result.
     */
    suspend fun fetchWalls(
        filterBy: FilterType = FilterType.RECENTS,
        sortBy: SortType = SortType.LAST_PRESENTED_AT_DESC,
    ): List<Wall>? {
        return withContext(Dispatchers.IO) {
            // Without a stored token there is nothing to fetch
            val token = securePrefs.getItem("token") ?: return@withContext null
            // Requests page 0 with up to 20 walls, using the enums' strings; by default the query
            // carries filter=combined_recents and sort=-last_present_at.
            val uri = Uri.parse("https://padlet.com/api/7/walls")
                .buildUpon()
                .appendQueryParameter("filter", filterBy.value)
                .appendQueryParameter("page[size]", "20")
                .appendQueryParameter("page[number]", "0")
                .appendQueryParameter("sort", sortBy.value)
                .toString()

            val request = Request.Builder()
                .url(uri)
                .header("Authorization", "Bearer $token")
                .get()
                .build()

            // enqueue runs the call on OkHttp's own thread, and each callback resumes the
            // continuation once.
            suspendCancellableCoroutine { continuation ->
                httpClient
                    .newCall(request)
                    .enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            continuation.resume(emptyList())
                        }

                        override fun onResponse(call: Call, response: Response) {
                            // The whole body is read as a string, and only the walls field of the
                            // decoded WallsResponse is kept.
                            val body = response.body
                            val content = body?.string()
                            val result = if (response.isSuccessful && body != null && content != null)
                                json.decodeFromString(
                                    WallsResponse.serializer(),
                                    content
                                ).data
                            else null
                            continuation.resume(result ?: emptyList())
                        }
                    })

                // Cancelling the coroutine cancels every call of this client
                continuation.invokeOnCancellation {
                    httpClient.dispatcher.cancelAll()
                }
            }
        }
    }
}
