/*
 * Models upload failures as a sealed exception family whose subtypes each build their own message
 * from their fields, plus a retry verdict callers can consult.
 */
package com.melritor.padlet.uploader

import java.io.IOException

sealed class UploadError : Exception() {

    data class InvalidResponseHeader(val field: String, val value: String) : UploadError() {
        override val message: String = "Invalid response header: $field=$value"
    }

    data class MissingResponseHeader(val field: String) : UploadError() {
        override val message: String = "Missing response header: $field"
    }

    data class NetworkError(override val cause: IOException) : UploadError() {
        override val message: String = "Network error: ${cause.message}"
    }

    data class UnhandledResponseStatusCode(val code: Int, val bodyText: String? = null) : UploadError() {
        override val message: String = buildString {
            append("Unhandled response status code: $code")
            // The body text is added only when present, so code 502 with body "busy" reads
            // "Unhandled response status code: 502. busy".
            if (bodyText != null) append(". $bodyText")
        }
    }

    /**
     * The when is exhaustive over the sealed subtypes. Header problems always allow a retry, and
     * status codes allow one only in 500..599 (503 yes, 404 no). Network failures defer to
     * NetworkErrorClassifier with the wrapped IOException.
     */
    val canRetry: Boolean
        get() = when (this) {
            is MissingResponseHeader, is InvalidResponseHeader -> true
            is UnhandledResponseStatusCode -> code in 500..599
            is NetworkError -> NetworkErrorClassifier.isRetryable(cause)
        }
}
