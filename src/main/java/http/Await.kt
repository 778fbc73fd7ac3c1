/*
 * Runs an OkHttp call from a coroutine: the call is enqueued, the coroutine resumes with its
 * response or its failure, and cancelling the coroutine cancels the call.
 */
package http

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) = continuation.resume(response) { response.close() }

        override fun onFailure(call: Call, e: IOException) = continuation.resumeWithException(e)
    })
}
