/*
 * Common thumbnail request settings; height and width may be null.
 */
package com.melritor.padlet.videothumbnails

interface BaseVideoThumbnailsOptions {
  val quality: Double
  val height: Double?
  val width: Double?
  val uriType: VideoThumbnailsUriType
}
