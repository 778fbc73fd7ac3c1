/*
 * Rejects the promise with the CodedException as given, keeping its own code and message.
 */
package com.melritor.padlet.camera

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

internal object CodedErrorRejecter {
  fun reject(promise: Promise, error: CodedException) {
    promise.reject(error)
  }
}
