/*
 * A player's source as JavaScript passes it: the video's URI.
 */
package com.melritor.padlet.videotrimming.model

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class VideoTrimmingSource : Record {
  @Field
  var uri: String? = null

  /**
   * A progressive source for the URI (a file, content or web address), or null without one.
   */
  fun toMediaSource(context: Context): MediaSource? {
    val uri = uri ?: return null
    return ProgressiveMediaSource.Factory(DefaultDataSource.Factory(context))
      .createMediaSource(MediaItem.fromUri(Uri.parse(uri)))
  }
}
