package com.melritor.padlet.foundation.promise

/**
 * The cause, when present, is what gets passed on as the throwable when rejecting a promise.
 */
open class BaseReactError(open val code: String, override val message: String, val underlyingError: Throwable? = null): RuntimeException(message, underlyingError)
