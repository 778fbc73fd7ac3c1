/*
 * Records video as a series of segments that can be paused and resumed. Starting opens a recording
 * handle; pausing or stopping closes it and suspends until the finished file arrives. That file is
 * copied into the cache directory and added to the segment list. Stopping either deletes every
 * segment or reads each segment's duration in parallel and reports the result. All listener
 * callbacks are posted on the main dispatcher.
 */
package com.melritor.padlet.camera

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import android.webkit.URLUtil
import com.belrorix.camerakit.support.camerax.CameraXImageProcessorSource
import expo.modules.core.utilities.FileUtilities
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CameraVideoRecording(
    private val context: Context,
    private val imageProcessorSource: CameraXImageProcessorSource,
) {

    /**
     * Cache copies of finished segments, in the order they were closed.
     */
    private var segments = mutableListOf<File>()
    private var recording: Closeable? = null
    /**
     * Set only while a stop is pending; when null, files delivered by the recording callback are
     * dropped.
     */
    private var onSegmentReady: ((File?) -> Unit)? = null
    /**
     * SupervisorJob keeps one failed pause coroutine from cancelling the others; stop cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    interface RecordingListener {
        fun onStarted()
        fun onResumed()
        fun onPaused()
        fun onStopped(result: RecordedVideo?, error: Exception?)
    }

    var listener: RecordingListener? = null

    /**
     * Keeps the returned Closeable as the live handle and forwards each delivered file to whatever
     * onSegmentReady holds at that moment.
     */
    private fun startRecording() {
        recording = imageProcessorSource.startRecording { videoFile: File ->
            onSegmentReady?.invoke(videoFile)
        }
    }

    /**
     * Returns null at once when nothing is recording. Otherwise it suspends until the callback
     * installed here receives the file produced by closing the handle.
     */
    private suspend fun stopCurrentSegment(): File? {
        return suspendCoroutine { continuation ->
            val recordingStarted = recording
            if (recordingStarted == null) {
                continuation.resume(null)
                return@suspendCoroutine
            }
            // The callback must be in place before close, so the file delivered on close is not
            // missed.
            onSegmentReady = SaveCallback(recordingStarted, continuation)
            recordingStarted.close()
        }
    }

    /**
     * Ignores the call if a segment is already recording.
     */
    fun start() {
        if (recording != null) return
        startRecording()
        listener?.onStarted()
    }

    /**
     * Unlike start, it throws if a segment is already recording, and it reports onResumed.
     */
    fun startStrict() {
        if (recording != null) throw CameraSessionException.RecordingInProgress
        startRecording()
        listener?.onResumed()
    }

    /**
     * The finally block sends onPaused even when stopping the segment throws.
     */
    fun pause() {
        scope.launch {
            try {
                stopCurrentSegment()?.let { segments.add(it) }
            } catch (ex: Exception) {
                Log.e("CameraVideoRecording", "Failed to stop recording segment", ex)
            } finally {
                withContext(Dispatchers.Main) {
                    listener?.onPaused()
                }
            }
        }
    }

    /**
     * Closes any open segment first, so it is included in the result or the deletion. Errors are
     * sent to onStopped and turned into a null return.
     */
    suspend fun stop(delete: Boolean): RecordedVideo? {
        try {
            stopCurrentSegment()?.let { segments.add(it) }

            if (delete) {
                segments.forEach { it.delete() }
                withContext(Dispatchers.Main) {
                    listener?.onStopped(null, null)
                }
                return null
            }

            // async plus awaitAll reads every segment at once, and the results stay in segment
            // order.
            val recorded =
                withContext(Dispatchers.IO) {
                    segments
                        .map {
                            async {
                                val dataSource = Uri.fromFile(it)
                                val uriString = dataSource.toString()

                                MediaMetadataRetriever().use { retriever ->
                                    if (URLUtil.isFileUrl(uriString)) {
                                        retriever.setDataSource(it.path)
                                    } else if (URLUtil.isContentUrl(uriString)) {
                                        context.contentResolver.openFileDescriptor(Uri.fromFile(it), "r")?.use { pfd ->
                                            FileInputStream(pfd.fileDescriptor).use { inputStream ->
                                                retriever.setDataSource(inputStream.fd)
                                            }
                                        }
                                    } else {
                                        // If the URI is neither file nor content, fall back to passing it as-is
                                        retriever.setDataSource(uriString)
                                    }

                                    val durationStr =
                                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                                    // The duration metadata is in milliseconds. For example,
                                    // "1500" becomes 1.5 seconds, while a missing or non-numeric
                                    // value gives -1.0.
                                    val dur = durationStr?.toDoubleOrNull()?.div(1000) ?: -1.0

                                    RecordedVideo.Segment(dataSource, dur)
                                }
                            }
                        }.awaitAll()
                }.let {
                    RecordedVideo(it)
                }
            withContext(Dispatchers.Main) {
                listener?.onStopped(recorded, null)
            }
            return recorded
        } catch (ex: Exception) {
            withContext(Dispatchers.Main) {
                listener?.onStopped(null, ex)
            }
            return null
        } finally {
            // Runs on every path, so once stop is called, later pause calls launch cancelled
            // coroutines.
            scope.cancel()
        }
    }

    private inner class SaveCallback(
        private val closeable: Closeable,
        private val continuation: Continuation<File?>,
    ) : (File?) -> Unit {
        override fun invoke(tempFile: File?) {
            // Clears the handle only if it still matches, so a recording started in the meantime
            // is kept.
            if (recording == closeable) recording = null
            onSegmentReady = null

            val filePath = FileUtilities.generateOutputPath(context.cacheDir, "PadletCamera", "mp4")
            val targetFile = File(filePath)

            // Copy the finished segment into a new file in the cache directory
            val savedFile = runCatching {
                tempFile?.let { fl ->
                    FileInputStream(fl).use { inputStream ->
                        context.contentResolver.openOutputStream(Uri.fromFile(targetFile))?.use { outputStream ->
                            inputStream.copyTo(outputStream)
                        }
                    }
                    targetFile
                }
            }

            // Resumes with null when no file was delivered, so no segment is added for it, and with
            // the copy's error when it fails.
            continuation.resumeWith(savedFile)
        }
    }
}
