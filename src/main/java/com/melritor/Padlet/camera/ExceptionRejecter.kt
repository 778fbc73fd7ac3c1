/*
 * Rejects the promise with code "PadletCamera", the exception's message, which may be null, and
 * the exception itself.
 */
package com.melritor.padlet.camera

import expo.modules.kotlin.Promise

internal object ExceptionRejecter {
  fun reject(promise: Promise, error: Exception) {
    promise.reject("PadletCamera", error.message, error)
  }
}
