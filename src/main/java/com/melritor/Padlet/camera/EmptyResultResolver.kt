/*
 * Resolves the promise with an empty string-keyed map, so the call succeeds without returning
 * data.
 */
package com.melritor.padlet.camera

import expo.modules.kotlin.Promise

internal object EmptyResultResolver {
  fun resolve(promise: Promise) {
    promise.resolve(emptyMap<String, Any>())
  }
}
