/*
 * Reads a video's width and height from its metadata through MediaMetadataRetriever, which the
 * finally block releases on every path.
 */
package com.melritor.padlet.mediapicker.utils

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.melritor.padlet.mediapicker.models.MediaDimensions

class VideoUtils {
    companion object {
        fun getVideoDimensions(uri: Uri, context: Context): MediaDimensions {
            val mediaMetadataRetriever = MediaMetadataRetriever()
            return try {
                mediaMetadataRetriever.setDataSource(context, uri)
                // Missing width or height metadata gives 0 for that side, and any exception, such
                // as an unreadable source, gives MediaDimensions.zero.
                val videoWidth = mediaMetadataRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0
                val videoHeight = mediaMetadataRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0
                return MediaDimensions(videoWidth, videoHeight)
            } catch (e: Exception) {
                MediaDimensions.zero
            } finally {
                mediaMetadataRetriever.release()
            }
        }
    }
}
