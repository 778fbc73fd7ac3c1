package com.melritor.padlet.foundation.promise

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

fun Promise.rejectReactError(error: BaseReactError) {
    val errorUserInfo = Arguments.createMap().apply {
        // Classes without the annotation fall back to "UnknownError" as the name.
        val name = error::class.java.getAnnotation(com.melritor.padlet.foundation.promise.ReactError::class.java)?.name
                ?: "UnknownError"

        putString("name", name)
    }
    // Without an underlying cause, the error itself is sent as the throwable, so a stack trace is
    // always present.
    reject(error.code, error.message, error.underlyingError ?: error, errorUserInfo)
}
