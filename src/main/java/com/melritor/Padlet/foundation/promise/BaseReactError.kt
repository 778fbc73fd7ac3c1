/*
 * Wraps an error code and optional cause in a RuntimeException, and rejects a React Native Promise
 * with the code, message, cause and a userInfo name.
 */
package com.melritor.padlet.foundation.promise

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

open class BaseReactError(open val code: String, override val message: String, val underlyingError: Throwable? = null): RuntimeException(message, underlyingError)

fun Promise.rejectReactError(error: BaseReactError) {
    val errorUserInfo = Arguments.createMap().apply {
        // Classes without the ReactError annotation report the name UnknownError.
        val name = error::class.java.getAnnotation(ReactError::class.java)?.name
                ?: "UnknownError"

        putString("name", name)
    }
    /**
     * With no wrapped cause, the error itself is passed as the cause.
     */
    reject(error.code, error.message, error.underlyingError ?: error, errorUserInfo)
}
