/*
 * Coded errors that trim reports: LoadTrackError when no track can be added, ExportError for any
 * other failure, each with a fixed code.
 */
package com.melritor.padlet.videotrimming

import expo.modules.kotlin.exception.CodedException

internal sealed class VideoTrimmingError(
  code: String,
  message: String,
  cause: Throwable? = null
) : CodedException(code, message, cause) {
  class LoadTrackError : VideoTrimmingError("LOAD_TRACK_ERROR", "Failed to create track")
  class ExportError : VideoTrimmingError("EXPORT_VIDEO_ERROR", "Export video failed")
}
