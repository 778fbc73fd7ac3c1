/*
 * Options record for producing several thumbnails from one video, filled by Expo from the caller's
 * object. Frames are chosen by an explicit times list or a segmentCount, and both default to null.
 * The remaining fields mirror the single-thumbnail options and use the same defaults.
 */
package com.melritor.padlet.videothumbnails

import android.net.Uri
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

internal class VideoThumbnailsOptions :
  Record,
  BaseVideoThumbnailsOptions {
  @Field
  var cancelToken: String? = null

  @Field
  var times: List<Double>? = null

  @Field
  var segmentCount: Int? = null

  @Field
  override var quality: Double = 1.0

  @Field
  override var uriType: VideoThumbnailsUriType = VideoThumbnailsUriType.FILE

  @Field
  override var width: Double? = null

  @Field
  override var height: Double? = null

  @Field
  var videoUri: Uri = Uri.EMPTY
}
