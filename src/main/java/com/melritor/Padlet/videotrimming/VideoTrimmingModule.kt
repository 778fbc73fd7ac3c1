/*
 * Exposes video trimming to JavaScript as an Expo module named VideoTrimming, with two
 * promise-based functions, a view and a shared player class. Each async function captures the
 * application context on the calling thread, then does its work in a coroutine on the main queue
 * and settles the promise there. The player's constructor returns the new object at once and
 * queues prepareSource on the main queue, so JavaScript holds the player before preparation runs.
 * The view receives that same player object through its player prop.
 */
package com.melritor.padlet.videotrimming

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log

import com.melritor.padlet.videotrimming.model.VideoTrimmingSource

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import kotlinx.coroutines.launch

class VideoTrimmingModule : Module() {
    /**
     * Tag used when logging duration failures.
     */
    private val logTag = "VideoTrimmingModule"

    override fun definition() =
        ModuleDefinition {
            Name("VideoTrimming")

            // Declares the only event name JavaScript can subscribe to on this module.
            Events("onPlaybackStatusUpdate")

            AsyncFunction("trimVideo") { params: TrimVideoParams, promise: Promise ->
                val context = requireNotNull(appContext.reactContext).applicationContext
                appContext.mainQueue.launch {
                    try {
                        val trimmedVideo =
                            VideoTrimmer.trim(context, params)

                        // Resolve with the URI of the trimmed video
                        promise.resolve(mapOf("uri" to trimmedVideo.toString()))
                    } catch (e: VideoTrimmingError) {
                        Log.e("Video Trimming module", "Error trimming video: ", e)
                        promise.reject(e)
                    }
                }
            }

            AsyncFunction("getVideoDuration") { videoUri: String, promise: Promise ->
                val context = requireNotNull(appContext.reactContext).applicationContext
                appContext.mainQueue.launch {
                    val retriever = MediaMetadataRetriever()
                    try{
                        // Check if the URI is for a remote source
                        if (videoUri.startsWith("http")) {
                            // The http prefix also matches https, so all web URLs are fetched with
                            // this fixed User-Agent header; any other string, such as a content or
                            // file URI, is parsed and opened through the context.
                            val headers: Map<String, String> = mapOf("User-Agent" to "Mozilla/5.0")
                            retriever.setDataSource(videoUri, headers)
                        } else {
                            retriever.setDataSource(context, Uri.parse(videoUri))
                        }

                        // Extract duration
                        val durationStr =
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)

                        // The duration metadata is a millisecond string, so "12500" resolves as
                        // 12.5 seconds. A missing value rejects with VIDEO_DURATION_ERROR, while
                        // exceptions from opening the source or parsing the number reject with
                        // VIDEO_LOAD_FAILED below.
                        if (durationStr != null) {
                            // Milliseconds to seconds
                            promise.resolve(durationStr.toLong() / 1000.0)
                        } else {
                            promise.reject(
                                "VIDEO_DURATION_ERROR",
                                "Duration not available",
                                null,
                            )
                        }
                    }
                    catch (e: Exception) {
                        Log.e(
                            logTag,
                            "Error getting duration: ${e.message}",
                            e,
                        )
                        promise.reject(
                            "VIDEO_LOAD_FAILED",
                            "Failed to load the video duration: ${e.message}",
                            e,
                        )
                    } finally {
                        retriever.release()
                    }

                }
            }

            View(VideoTrimmingView::class) {
                // A null player is allowed and is forwarded to the view unchanged.
                Prop("player") { view: VideoTrimmingView, player: VideoTrimmingPlayer? ->
                    view.player = player
                }
            }

            Class(VideoTrimmingPlayer::class) {
                // Constructor of the player
                Constructor { source: VideoTrimmingSource? ->
                    val context = requireNotNull(appContext.reactContext?.applicationContext)
                    val player = VideoTrimmingPlayer(context, appContext, source)
                    // Calls made right after construction may run before prepareSource has
                    // finished.
                    appContext.mainQueue.launch {
                        player.prepareSource()
                    }
                    player
                }

                // Returns whether the player is playing video
                Property("playing").get { player: VideoTrimmingPlayer ->
                    player.playing
                }

                Function("play") { player: VideoTrimmingPlayer ->
                    player.play()
                }

                Function("pause") { player: VideoTrimmingPlayer ->
                    player.pause()
                }

                // The position arrives as whole seconds.
                Function("seekTo") { player: VideoTrimmingPlayer, position: Int ->
                    player.seekTo(position)
                }
            }
        }
}
