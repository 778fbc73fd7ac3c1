/*
 * Resolves the promise with a map whose "uri" key holds a file-scheme Uri built from the output
 * file.
 */
package com.melritor.padlet.camera

import android.net.Uri
import expo.modules.kotlin.Promise
import java.io.File

internal object OutputUriResolver {
  fun resolve(promise: Promise, outputFile: File) {
    promise.resolve(mapOf("uri" to Uri.fromFile(outputFile)))
  }
}
