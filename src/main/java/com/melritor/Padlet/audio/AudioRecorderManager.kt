/*
 * Bridges JavaScript calls to a single AudioSession held in activeAudioSession. prepareRecording
 * decodes the options, discards any previous session, creates a new one and resolves with its UUID
 * string. Later calls pass that id back through runWithActiveSession, which rejects unless the id
 * matches the held session. Progress callbacks are encoded with ReactEncoder and emitted as
 * recordingDuration events, and stopRecording resolves with an encoded AudioRecording that can
 * include the file's contents as base64. Pause and resume depend on MediaRecorder methods looked
 * up by reflection at construction, and their availability is exported as the canPauseResume
 * constant.
 */
package com.melritor.padlet.audio

import android.Manifest
import android.content.ContentResolver
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.melritor.padlet.foundation.promise.BaseReactError
import com.melritor.padlet.foundation.promise.rejectReactError
import com.melritor.padlet.foundation.serialization.DefaultReactFactory
import com.melritor.padlet.foundation.serialization.decoding.ReactDecoder
import com.melritor.padlet.foundation.serialization.encoding.ReactEncoder
import java.io.ByteArrayOutputStream
import java.lang.reflect.Method
import java.util.UUID
import kotlinx.serialization.serializer

class AudioRecorderManager(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    /**
     * At most one session is held. Preparing a new one replaces it, and a stop or discard that
     * completes without throwing sets it back to null.
     */
    private var activeAudioSession: AudioSession? = null

    // Pause & Resume are only available in N and above
    private val isPauseResumeCapable: Boolean
    /**
     * Both methods are null at SDK M and below. pauseMethod can be set even when the resume lookup
     * fails, but isPauseResumeCapable then stays false.
     */
    private val pauseMethod: Method?
    private val resumeMethod: Method?

    init {
        // SDK_INT above M means API level N (24) or higher.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            var tempPauseMethod: Method? = null
            var tempResumeMethod: Method? = null
            var pauseResumeSupported = false

            try {
                tempPauseMethod = MediaRecorder::class.java.getMethod("pause")
                tempResumeMethod = MediaRecorder::class.java.getMethod("resume")
                // This is reached only after both lookups succeed, so one missing method leaves
                // the capability false.
                pauseResumeSupported = true
            } catch (e: NoSuchMethodException) {
                Log.w(TAG, "Failed to get a reference to pause and/or resume method")
            }

            isPauseResumeCapable = pauseResumeSupported
            pauseMethod = tempPauseMethod
            resumeMethod = tempResumeMethod
        } else {
            isPauseResumeCapable = false
            pauseMethod = null
            resumeMethod = null
        }
    }

    /**
     * Events go out through the RCTDeviceEventEmitter JS module, so the listeners are on the JS
     * side.
     */
    private fun sendEvent(eventName: String, body: Any?) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, body)
    }

    //
    // PUBLIC JS API BELOW HERE
    //

    override fun getName(): String {
        return "PLAudioRecorderManager"
    }

    override fun getConstants(): MutableMap<String, Any> {
        // This is exported to JS as canPauseResume, reflecting the reflection result from init.
        return mutableMapOf("canPauseResume" to isPauseResumeCapable)
    }

    @ReactMethod
    fun prepareRecording(optionsMap: ReadableMap, promise: Promise) {
        // If decoding fails, a BaseReactError rejects with its own code and any other exception
        // rejects as it is; in both cases the existing session is left untouched.
        val options =
            try {
                ReactDecoder.for_(optionsMap, serializer<AudioSessionOptions>().descriptor)
                    .decodeSerializableValue(serializer<AudioSessionOptions>())
            } catch (error: BaseReactError) {
                promise.rejectReactError(error)
                return
            } catch (e: Exception) {
                promise.reject(e)
                return
            }

        // If an active session is present, clean it up.
        try {
            // Failures while discarding the old session are swallowed. If creation below throws,
            // activeAudioSession still refers to this discarded session.
            activeAudioSession?.stopAndDiscardRecording()
        } catch (_: Exception) {
        }

        try {
            val session = AudioSession.create(
                options,
                reactApplicationContext,
                pauseMethod,
                resumeMethod
            )
            // The listener captures this session, so its events carry this session's id even after
            // another session replaces it.
            session.onRecordingProgressListener = object : AudioSession.OnRecordingProgressListener {
                override fun onRecordingProgress(duration: Float) {
                    try {
                        val factory = DefaultReactFactory
                        // Each event gets a fresh encoder; after encoding, reactValue is converted
                        // to a bridge value with the same factory.
                        val encoder = ReactEncoder(serializer<AudioRecordingDurationEvent>().descriptor, factory)
                        encoder.encodeSerializableValue(
                            serializer<AudioRecordingDurationEvent>(),
                            AudioRecordingDurationEvent(session.sessionId, duration)
                        )
                        sendEvent("recordingDuration", encoder.reactValue.toNativeValue(factory))
                    } catch (e: Exception) {
                        Log.e(TAG, e.toString())
                    }
                }
            }

            activeAudioSession = session
            // This id string is the one every session method below expects.
            promise.resolve(session.sessionId.toString())
        } catch (error: BaseReactError) {
            promise.rejectReactError(error)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    /**
     * Parses the id and runs operation only on the matching held session. The operation must
     * resolve the promise itself, while any exception it throws becomes a rejection here.
     */
    private fun runWithActiveSession(
        sessionIdString: String,
        promise: Promise,
        operation: (session: AudioSession) -> Unit
    ) {
        // A malformed id string rejects the promise with its IllegalArgumentException.
        val sessionId = try {
            UUID.fromString(sessionIdString)
        } catch (e: IllegalArgumentException) {
            promise.reject(e)
            return
        }

        // This is null when no session is held or the held one has another id, for example an id
        // from a session already stopped or replaced.
        val session = activeAudioSession.takeIf { it?.sessionId == sessionId }

        if (session == null) {
            promise.rejectReactError(AudioRecorderError.SessionNotFound(sessionId))
            return
        }

        try {
            // If operation throws partway through, activeAudioSession is left as it was.
            operation(session)
        } catch (error: BaseReactError) {
            promise.rejectReactError(error)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    @ReactMethod
    fun startRecording(sessionIdString: String, promise: Promise) {
        runWithActiveSession(sessionIdString, promise) { session ->
            session.startRecording()
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun stopRecording(sessionIdString: String, promise: Promise) {
        runWithActiveSession(sessionIdString, promise) { session ->
            val capture = session.stopRecording()

            // If the session requests it, we need to base64-encode the audio data and return it to JS
            val base64Data = if (session.options.includeBase64) {
                // The whole file is read into memory before encoding.
                readBase64DataString(capture.fileUri, reactApplicationContext.contentResolver)
            } else {
                null
            }

            // This record is built only after the stop and the optional read have succeeded, so a
            // throw in either leaves the session held for another stop or discard.
            val recording = AudioRecording(
                    session.sessionId,
                    capture.duration,
                    base64Data,
                    capture.fileUri,
                    capture.fileSize,
                    capture.mimeType
            )

            // If we make it here, we've successfully stopped the session and can clear it.
            activeAudioSession = null

            // This uses the same encode pattern as progress events; the promise resolves with the
            // converted native value of the recording.
            val factory = DefaultReactFactory
            val encoder = ReactEncoder(serializer<AudioRecording>().descriptor, factory)
            encoder.encodeSerializableValue(serializer<AudioRecording>(), recording)
            promise.resolve(encoder.reactValue.toNativeValue(factory))
        }
    }

    @ReactMethod
    fun stopRecordingAndDiscard(sessionIdString: String, promise: Promise) {
        runWithActiveSession(sessionIdString, promise) { session ->
            session.stopAndDiscardRecording()
            // The session is cleared only after the discard returns without throwing.
            activeAudioSession = null
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun pauseRecording(sessionIdString: String, promise: Promise) {
        // The capability is checked before the id, so unsupported devices reject with
        // capability_unsupported even for unknown or malformed ids.
        if (!isPauseResumeCapable) {
            promise.rejectReactError(AudioRecorderError.CapabilityUnsupported(
                "This Android version does not support pausing a recording"
            ))
            return
        }
        runWithActiveSession(sessionIdString, promise) { session ->
            session.pauseRecording()
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun resumeRecording(sessionIdString: String, promise: Promise) {
        if (!isPauseResumeCapable) {
            promise.rejectReactError(AudioRecorderError.CapabilityUnsupported(
                "This Android version does not support resuming a recording"
            ))
            return
        }
        runWithActiveSession(sessionIdString, promise) { session ->
            session.resumeRecording()
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun checkAuthorizationStatus(promise: Promise) {
        // The permission check needs the current activity, so a call made while no activity is
        // available rejects.
        val activity = currentActivity
        if (activity == null) {
            promise.reject(
                "runtime_exception",
                "Current activity is inaccessible"
            )
        } else {
            promise.resolve(
                when (
                    val status = ContextCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.RECORD_AUDIO
                    )
                ) {
                    // checkSelfPermission reports only granted or denied, and a denied result is
                    // mapped to the string undetermined.
                    PackageManager.PERMISSION_DENIED -> {
                        "undetermined"
                    }
                    PackageManager.PERMISSION_GRANTED -> {
                        "granted"
                    }
                    else -> {
                        promise.reject("runtime_exception", "Unsupported permission result: $status")
                    }
                }
            )
        }
    }

    // NativeEventEmitter interop

    @ReactMethod
    fun addListener(eventName: String?) {
        // Keep: Required for RN built in Event Emitter Calls.
    }

    @ReactMethod
    fun removeListeners(count: Int?) {
        // Keep: Required for RN built in Event Emitter Calls.
    }

    //
    // INTERNAL HELPERS BELOW HERE
    //

    private companion object {
        const val TAG = "AudioRecorderManager"

        /**
         * Reads the recording through the content resolver, as its Uri is the file provider's.
         */
        fun readBase64DataString(fileUri: Uri, contentResolver: ContentResolver): String {
            // openInputStream may return null, which requireNotNull turns into an
            // IllegalArgumentException; use closes the stream on both success and failure.
            requireNotNull(contentResolver.openInputStream(fileUri)).use { inputStream ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                val output = ByteArrayOutputStream()

                // read returns -1 at end of stream, and each chunk of up to DEFAULT_BUFFER_SIZE
                // (8192) bytes is appended. For example, a 20000-byte file is read as 8192, 8192,
                // then 3616 bytes.
                var bytesRead = inputStream.read(buffer)

                while (bytesRead != -1) {
                    output.write(buffer, 0, bytesRead)
                    bytesRead = inputStream.read(buffer)
                }

                // Base64.DEFAULT inserts line breaks every 76 characters.
                return Base64.encodeToString(output.toByteArray(), Base64.DEFAULT)
            }
        }
    }
}
