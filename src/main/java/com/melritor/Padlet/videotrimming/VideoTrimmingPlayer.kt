/*
 * Wraps an ExoPlayer built on the main looper, with video scaled to fit with cropping, as a shared
 * object that reports playback to listeners through emit. The listener is added in a coroutine
 * launched at construction. play, pause, seekTo and close run their player calls in coroutines
 * launched on the app context's main queue, so they do nothing once the app context is gone.
 * prepareSource loads the source or empties the player. close, which deallocate calls once
 * JavaScript lets the object go, removes the listener and then releases the player.
 */
package com.melritor.padlet.videotrimming

import android.content.Context
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSource
import com.melritor.padlet.videotrimming.model.VideoTrimmingSource
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.sharedobjects.SharedObject
import kotlinx.coroutines.launch

class VideoTrimmingPlayer(
  private val context: Context,
  appContext: AppContext,
  private var source: VideoTrimmingSource?
) : SharedObject(appContext), AutoCloseable {
  val player = ExoPlayer.Builder(context)
    .setLooper(context.mainLooper)
    .setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
    .build()

  /**
   * Mirrors ExoPlayer's isPlaying, updated only by the listener below.
   */
  var playing: Boolean = false

  private val listener: Player.Listener = object : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
      playing = isPlaying
      val status = if (isPlaying) PlaybackStatus.PLAYING else PlaybackStatus.STOPPED
      // Position in seconds
      val currentTime = player.currentPosition.toDouble() / 1000
      emit(PlayerEvent.StatusChanged(status, currentTime))
    }
  }

  init {
    appContext.mainQueue.launch {
      player.addListener(listener)
    }
  }

  fun seekTo(seconds: Int) {
    appContext?.mainQueue?.launch {
      // Whole seconds to milliseconds, e.g. 3 becomes 3000.
      player.seekTo((seconds * 1000).toLong())
    }
  }

  override fun close() {
    appContext?.mainQueue?.launch {
      player.removeListener(listener)
      player.release()
    }
  }

  override fun deallocate() = close()

  fun play() {
    appContext?.mainQueue?.launch {
      player.play()
    }
  }

  fun pause() {
    appContext?.mainQueue?.launch {
      player.pause()
    }
  }

  fun prepareSource() {
    val mediaSource: MediaSource? = source?.toMediaSource(context = context)
    // A null source, or one whose toMediaSource gives null, clears the player instead of preparing
    // it.
    if (mediaSource != null) {
      player.setMediaSource(mediaSource)
      player.prepare()
    } else {
      player.clearMediaItems()
    }
  }
}
