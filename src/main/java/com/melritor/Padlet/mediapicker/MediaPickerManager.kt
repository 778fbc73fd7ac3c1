/*
 * Connects a JavaScript media picker API to native picker sessions. The camera and library methods
 * decode a ReadableMap into typed options, start one MediaPickerSession, and settle the caller's
 * promise with the encoded response or an error. Only one session is held in activeSession, and a
 * new launch cancels the old one first. Activity results and new intents are forwarded only to
 * that session, and the field is cleared when its task completes.
 */
package com.melritor.padlet.mediapicker

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import bolts.Continuation
import bolts.Task
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.melritor.padlet.foundation.promise.BaseReactError
import com.melritor.padlet.foundation.promise.ReactDeallocatedError
import com.melritor.padlet.foundation.promise.rejectReactError
import com.melritor.padlet.foundation.promise.resolveReactValue
import com.melritor.padlet.foundation.serialization.DefaultReactFactory
import com.melritor.padlet.foundation.serialization.ReactValue
import com.melritor.padlet.foundation.serialization.decoding.ReactDecoder
import com.melritor.padlet.foundation.serialization.encoding.ReactEncoder
import com.melritor.padlet.mediapicker.models.CameraOptions
import com.melritor.padlet.mediapicker.models.MediaLibraryOptions
import com.melritor.padlet.mediapicker.models.MediaPickerResponse
import kotlinx.serialization.serializer

public class MediaPickerManager(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    /**
     * Set before the session starts and cleared by cancellation or by completion of its task;
     * while null, the listener's events are dropped.
     */
    private var activeSession: MediaPickerSession? = null

    private val activityEventListener = object : ActivityEventListener {
        override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
            activeSession?.onActivityResult(activity, requestCode, resultCode, data)
        }
        override fun onNewIntent(intent: Intent?) {
            activeSession?.onNewIntent(intent)
        }
    }

    /**
     * Registering in init means results from any activity launched later reach the listener, which
     * forwards them to whichever session is active at that moment.
     */
    init {
        context.addActivityEventListener(activityEventListener)
    }

    override fun getName(): String = "PLMediaPickerManager"

    /**
     * Exposed to JavaScript as a constant; FEATURE_CAMERA_ANY is true for a front, back or
     * external camera.
     */
    override fun getConstants(): Map<String, Any> = mapOf(
        "isCameraSupported" to reactApplicationContext.packageManager
            .hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    )

    @ReactMethod
    public fun launchCamera(optionsMap: ReadableMap, promise: Promise) {
        // Decoding runs inside the producer lambda, so a malformed options map throws within
        // launchNewSession's try block and rejects the promise instead of escaping the bridge
        // call.
        launchNewSession({
            val decoder = ReactDecoder.for_(optionsMap, serializer<CameraOptions>().descriptor)
            val options = decoder.decodeSerializableValue(serializer<CameraOptions>())
            MediaPickerSessionOptions.Camera(options)
        }, promise)
    }

    @ReactMethod
    public fun launchMediaLibrary(optionsMap: ReadableMap, promise: Promise) {
        launchNewSession({
            val decoder = ReactDecoder.for_(optionsMap, serializer<MediaLibraryOptions>().descriptor)
            val options = decoder.decodeSerializableValue(serializer<MediaLibraryOptions>())
            MediaPickerSessionOptions.Library(options)
        }, promise)
    }

    private fun launchNewSession(optionsProducer: () -> MediaPickerSessionOptions, promise: Promise) {
        try {
            // Cancelling first keeps a single session receiving activity events, so a second
            // launch while one is open cancels the earlier one.
            cancelActiveSession()

            val session = MediaPickerSession(
                optionsProducer(),
                object : MediaPickerSessionInfoProvider {
                    override fun provideContext() = reactApplicationContext
                    // Read on each call rather than captured at launch, so the session gets
                    // whatever activity is current when it asks.
                    override fun provideCurrentActivity() = currentActivity
                }
            )
            activeSession = session

            session.start()
                .continueWithTask(Continuation<MediaPickerResponse, Task<MediaPickerResponse>> {
                    // Clears the field whether the task succeeded, faulted or was cancelled, then
                    // passes the same task unchanged to the next step.
                    clearActiveSession()
                    it
                })
                .continueWithTask(object : Continuation<MediaPickerResponse, Task<Unit>?> {
                    override fun then(task: Task<MediaPickerResponse>?): Task<Unit>? {
                        if (task == null) {
                            promise.reject(ReactDeallocatedError)
                            return null
                        }

                        try {
                            // Rethrowing the task's error sends faults into the catch below, where
                            // BaseReactError keeps its own rejection path and other exceptions are
                            // rejected as they are.
                            if (task.isFaulted) throw task.error

                            // Results that are not already a ReactValue are encoded through
                            // ReactEncoder with the default factory.
                            when (val result = task.result) {
                                is ReactValue -> promise.resolveReactValue(result)
                                else -> {
                                    val factory = DefaultReactFactory
                                    val descriptor = serializer<MediaPickerResponse>().descriptor
                                    val encoder = ReactEncoder(descriptor, factory).apply {
                                        encodeSerializableValue(serializer<MediaPickerResponse>(), result)
                                    }
                                    // The encoder builds a ReactValue tree from the serializer's
                                    // descriptor, which the same factory then turns into the
                                    // bridge's native value.
                                    promise.resolve(encoder.reactValue.toNativeValue(factory))
                                }
                            }
                        } catch (e: Exception) {
                            if (e is BaseReactError) {
                                promise.rejectReactError(e)
                            } else {
                                promise.reject(e)
                            }
                        }
                        return null
                    }
                })

        } catch (e: Exception) {
            // Catches synchronous failures from decoding, cancellation, construction or start;
            // unlike the continuation, other exceptions here get the fixed code unknown_error.
            if (e is BaseReactError) {
                promise.rejectReactError(e)
            } else {
                promise.reject("unknown_error", e.localizedMessage, e)
            }
        }
    }

    private fun cancelActiveSession() {
        activeSession?.cancel()
        clearActiveSession()
    }

    private fun clearActiveSession() {
        activeSession = null
    }

}
