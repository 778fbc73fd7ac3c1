/*
 * Records audio through a MediaRecorder into a per-session cache file in an MPEG-4 container with
 * AAC encoding, and returns it as a FileProvider content URI. create configures and prepares the
 * recorder, and startRecording then starts it together with a stopwatch and a once-per-second
 * progress timer. stopRecording or stopAndDiscardRecording ends the session and releases the
 * recorder, so a session records only once. Pause and resume go through optional reflected methods
 * and do nothing when those are null.
 */
package com.melritor.padlet.audio

import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.lang.reflect.Method
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

/**
 * An instance of an audio recording
 */
class AudioSession private constructor(
    val sessionId: UUID,
    val options: AudioSessionOptions,
    private val context: Context,
    private val recorder: MediaRecorder,
    private val file: File,
    private val pauseMethod: Method?,
    private val resumeMethod: Method?
) {
    private var durationTimer: Timer? = null
    private val stopWatch = StopWatch()

    private val isPaused
        get() = stopWatch.isPaused
    private var isRecordingStarted = false

    var onRecordingProgressListener: OnRecordingProgressListener? = null

    fun interface OnRecordingProgressListener {
        fun onRecordingProgress(duration: Float)
    }

    fun startRecording() {
        // The message lambda throws InvalidState itself, so a second start raises that error
        // rather than IllegalStateException.
        check(!isRecordingStarted) { throw AudioRecorderError.InvalidState("Recording already started") }
        recorder.start()
        // Resetting before starting makes elapsed time count from zero for this session.
        stopWatch.apply {
            reset()
            start()
        }
        startDurationTimer()
        // Set only after recorder.start succeeds, so if start throws, endRecording skips stop and
        // just releases.
        isRecordingStarted = true
    }

    private fun endRecording() {
        stopDurationTimer()
        stopWatch.stop()
        recorder.apply {
            // A recorder that never started has nothing to stop, and stop would throw; the
            // recorder is released even when stop throws.
            try {
                if (isRecordingStarted) stop()
            } finally {
                release()
            }
        }
    }

    fun stopRecording(): AudioRecordingFile {
        endRecording()
        val authority = "${context.applicationContext.packageName}.audiofileprovider"
        // getUriForFile throws IllegalArgumentException if no provider with this authority covers
        // the cache file.
        val contentUri = FileProvider.getUriForFile(context, authority, file)
        val mmr = MediaMetadataRetriever()
        val duration = try {
            mmr.setDataSource(context, contentUri)
            // Duration metadata is in milliseconds, so "12500" becomes 12.5 seconds; a missing or
            // unparsable value gives null, reported as 0.
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toFloatOrNull()?.div(1000)
        } finally {
            mmr.release()
        }
        
        // Any failure to open or stat the file yields null, reported as size 0.
        val fileSize = try {
            context.contentResolver.openFileDescriptor(contentUri, "r")?.use { it.statSize }
        } catch (e: Exception) {
            null
        }
        return AudioRecordingFile(
            contentUri,
            duration ?: 0f,
            fileSize ?: 0,
            "audio/aac"
        )
    }

    fun stopAndDiscardRecording() {
        endRecording()
        try {
            file.delete()
        } catch (_: IOException) {
        }
    }

    fun pauseRecording() {
        // With no pause method the call does nothing and the stopwatch keeps running.
        pauseMethod ?: return
        pauseMethod.invoke(recorder)
        // Stopping the stopwatch leaves paused time out of the duration and makes timer ticks skip
        // reporting.
        stopWatch.stop()
    }

    fun resumeRecording() {
        resumeMethod ?: return
        resumeMethod.invoke(recorder)
        stopWatch.start()
    }

    private fun startDurationTimer() {
        // Any earlier timer is cancelled first, so only one timer reports progress.
        stopDurationTimer()
        durationTimer = Timer()
        // The first tick fires immediately and then every 1000 ms on the Timer's own thread, so
        // the listener is called off the main thread.
        durationTimer?.scheduleAtFixedRate(
            object: TimerTask() {
                override fun run() {
                    if (isPaused) {
                        return
                    }
                    onRecordingProgressListener?.onRecordingProgress(stopWatch.getTimeInSeconds())
                }
            },
            0,
            1000
        )
    }

    private fun stopDurationTimer() {
        durationTimer?.apply {
            cancel()
            // purge drops the cancelled task from the timer's queue.
            purge()
        }
        durationTimer = null
    }

    companion object {
        @Throws(IOException::class)
        fun create(
            options: AudioSessionOptions,
            context: Context,
            pauseMethod: Method?,
            resumeMethod: Method?
        ): AudioSession {
            val sessionId = UUID.randomUUID()
            // API 31 and later use the constructor that takes a Context; older versions fall back
            // to the deprecated no-argument one.
            val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }
            // Including the session UUID keeps each session's cache file distinct.
            val fileName = "padlet_audio_file_$sessionId.aac"
            val file = File(context.cacheDir, fileName)

            // The recorder setters must run in this order, source and format before encoder and
            // output file, with prepare last. A recorder that fails to prepare is released.
            recorder.runCatching {
                setAudioSource(options.audioSource.getRecorderAudioSource())
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(options.samplingRate)
                setAudioChannels(options.audioChannels)
                setAudioEncodingBitRate(options.bitRate)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    setOutputFile(file)
                } else {
                    setOutputFile(file.path)
                }
                prepare()
            }.onFailure { recorder.release() }.getOrThrow()

            return AudioSession(
                sessionId,
                options,
                context,
                recorder,
                file,
                pauseMethod,
                resumeMethod
            )
        }
    }
}
