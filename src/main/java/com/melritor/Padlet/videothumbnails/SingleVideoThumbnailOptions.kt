/*
 * Options record for a single thumbnail, filled field by field from the caller's object by Expo.
 * Any key the caller omits keeps the default written here: frame time 0.0, quality 1.0, file
 * output, no size limits and an empty video URI.
 */
package com.melritor.padlet.videothumbnails

import android.net.Uri
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

internal class SingleVideoThumbnailOptions :
  Record,
  BaseVideoThumbnailsOptions {
  @Field
  var cancelToken: String? = null

  @Field
  var time: Double = 0.0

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
