/*
 * Shows an assigned VideoTrimmingPlayer in a StyledPlayerView that has no controls and fills this
 * view. Assigning player moves an end-of-playback listener from the old player to the new one.
 * That listener rewinds to the start and pauses when playback ends. Every requestLayout also posts
 * an explicit measure and layout at the current bounds.
 */
package com.melritor.padlet.videotrimming

import android.content.Context
import android.util.Log
import android.widget.FrameLayout
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import kotlinx.coroutines.launch

class VideoTrimmingView(
  context: Context,
  appContext: AppContext
) : ExpoView(context, appContext) {
  private val playerView = StyledPlayerView(context.applicationContext).apply {
    layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
    useController = false
    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
  }

  /**
   * Re-measures with the current width and height as exact sizes and lays out at the existing
   * bounds.
   */
  private val measureAndLayout = Runnable {
    measure(
      MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
    )
    layout(left, top, right, bottom)
  }

  var player: VideoTrimmingPlayer? = null
    set(value) {
      // The swap runs in a launched coroutine, so until it runs, reading player still returns the
      // previous value.
      appContext.mainQueue.launch {
        try {
          // Detaching first stops a replaced player from still rewinding and pausing itself.
          player?.player?.removeListener(playerListener)
          field = value
          playerView.setPlayer(value?.player)
          value?.player?.addListener(playerListener)
          requestLayout()
        } catch (error: Exception) {
          Log.e("VideoTrimmingView", "Error assigning player: ", error)
        }
      }
    }

  init {
    addView(playerView)
  }

  private val playerListener: Player.Listener = object : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
      if (playbackState == Player.STATE_ENDED) {
        // Both calls go through the wrapper, so each runs in its own launched coroutine.
        player?.seekTo(0)
        player?.pause()
      }
    }
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    // The child always covers this view from its own origin, whatever bounds super assigned.
    playerView.layout(0, 0, width, height)
  }

  override fun requestLayout() {
    super.requestLayout()
    // Queues the explicit pass above on top of the normal layout request.
    post(measureAndLayout)
  }
}
