/*
 * Holds one generated thumbnail's URI, time, index and size, and toMap flattens it into a
 * string-keyed map for event payloads.
 */
package com.melritor.padlet.videothumbnails

import android.net.Uri

data class GeneratedVideoThumbnailImage(
  val uri: Uri,
  val time: Double,
  val index: Int,
  val width: Int,
  val height: Int
) {
  fun toMap(): Map<String, Any> {
    return mapOf(
      "uri" to uri.toString(),
      "time" to time,
      "index" to index,
      "width" to width,
      "height" to height
    )
  }
}
