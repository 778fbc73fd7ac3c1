/*
 * Exposes camera sessions, a camera preview view and a video segment joining task to JavaScript
 * through an Expo module definition. Session methods that can suspend run on one shared background
 * coroutine scope, and anything they throw becomes a promise rejection. Joining keeps a map from a
 * caller-supplied id to a CancellationSignal, so a later cancelJoinVideoSegments call with that id
 * can abort the running join. Progress goes back to JavaScript through the
 * onJoinVideoSegmentsProgress event, tagged with the same id.
 */
package com.melritor.padlet.camera

import android.net.Uri
import android.os.CancellationSignal
import com.belrorix.camerakit.lenses.LensesComponent
import com.belrorix.camerakit.lenses.newBuilder
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class PadletCameraModule : Module() {
    /**
     * Single Default-dispatcher scope that withModuleScope launches into, so start, stop,
     * stopVideoRecording and joins run in the background and may overlap.
     */
    private val moduleScope = CoroutineScope(Dispatchers.Default)

    /**
     * Has an entry only while a cancellable join with an id is running; a second join with the
     * same id overwrites the first entry.
     */
    internal val cancellationSignals: MutableMap<String, CancellationSignal> = mutableMapOf()

    override fun definition() = ModuleDefinition {
        Name("PadletCamera")

        Events("onJoinVideoSegmentsProgress")

        Class(CameraSession::class) {
            Constructor { sessionType: String -> CameraSession(appContext, sessionType) }

            Property("status")
                .get { session: CameraSession ->
                    (if (session.isActive) CameraSessionStatus.STARTED else CameraSessionStatus.STOPPED).value
                }

            AsyncFunction("start") { session: CameraSession, promise: Promise ->
                withModuleScope(promise) {
                    session.start()
                    promise.resolve(null)
                }
            }

            AsyncFunction("stop") { session: CameraSession, promise: Promise ->
                withModuleScope(promise) {
                    session.dispose()
                    promise.resolve(null)
                }
            }

            Property("isFacingFront")
                .get { session: CameraSession -> session.isFrontFacing }

            Function("toggleCameraPosition") { session: CameraSession ->
                session.flipCamera()
            }

            Function("startVideoRecording") { session: CameraSession ->
                session.startRecording()
            }

            Function("pauseVideoRecording") { session: CameraSession ->
                session.pauseRecording()
            }

            Function("resumeVideoRecording") { session: CameraSession ->
                session.resumeRecording()
            }

            AsyncFunction("stopVideoRecording") { session: CameraSession, shouldSplit: Boolean, promise: Promise ->
                withModuleScope(promise) {
                    // shouldSplit goes to the session as its cancel flag: when true the segments are
                    // deleted and the promise resolves with null.
                    promise.resolve(session.stopRecording(shouldSplit)?.toMap())
                }
            }

            Property("loadedLenses")
                .get { session: CameraSession -> session.lenses.map { it.toMap() } }

            Function("loadLensGroup") { session: CameraSession, groupId: String? ->
                session.setGroupId(groupId)
            }

            // The promise goes straight to the session rather than through withModuleScope, so the
            // session must settle it itself, and a throw here is not turned into
            // ERR_PADLET_CAMERA.
            AsyncFunction("applyLens") { session: CameraSession, lensId: String?, launchData: Map<String, Any?>?, promise: Promise ->
                session.applyLens(lensId, launchData.orEmpty().toLensExtras(), promise)
            }
        }

        View(CameraPreviewView::class) {
            Prop("session") { view: CameraPreviewView, session: CameraSession? ->
                view.cameraSession = session
            }

            Prop("borderRadius") { view: CameraPreviewView, radius: Float? ->
                view.cornerRadius = radius ?: 0f
            }

            Prop("snapAttributionAlignment") { view: CameraPreviewView, alignment: SnapAttributionAlignment ->
                view.snapAttributionAlignment = alignment
            }
        }

        AsyncFunction("joinVideoSegments") { urls: List<String>, options: JoinVideoSegmentsOptions, promise: Promise ->
            withModuleScope(promise) {
                val id = options.id
                // A signal is always created so the joiner gets one, but it is only registered,
                // and so reachable by cancel, when there is an id and the join is cancellable.
                val cancellationSignal = CancellationSignal()
                if (id != null && options.isCancellable) {
                    cancellationSignals[id] = cancellationSignal
                }
                try {
                    val context = appContext.reactContext ?: throw Exceptions.ReactContextLost()
                    val segments = urls.map { RecordedVideo.Segment(Uri.parse(it), 0.0).toFileSegment() }
                    val listener = object : RecordedVideoJoiner.JoinListener {
                        override fun onProgress(progress: Float) {
                            if (options.isProgressTracked) {
                                // The event's id can be null when the caller gave none.
                                sendEvent("onJoinVideoSegmentsProgress", mapOf("id" to id, "progress" to progress))
                            }
                        }
                    }
                    val outputFile = RecordedVideoJoiner.join(
                        context,
                        segments,
                        delete = options.deleteSegmentsWhenDone,
                        maxDuration = options.maxDuration,
                        listener = listener,
                        signal = cancellationSignal,
                    )
                    promise.resolve(Uri.fromFile(outputFile).toString())
                } finally {
                    if (id != null) {
                        cancellationSignals.remove(id)
                    }
                }
            }
        }

        Function("cancelJoinVideoSegments") { id: String ->
            cancellationSignals.remove(id)?.cancel()
        }
    }

    // Runs the block on the module scope and rejects the promise when it fails.
    private inline fun withModuleScope(promise: Promise, crossinline block: suspend CoroutineScope.() -> Unit) {
        // launch returns at once; the promise is settled later, inside the coroutine.
        moduleScope.launch {
            try {
                block()
            } catch (e: Throwable) {
                // Catches every Throwable, including errors from the joiner, and rejects with code
                // ERR_PADLET_CAMERA and the exception's message.
                promise.reject("ERR_PADLET_CAMERA", e.message, e)
            }
        }
    }

    internal class JoinVideoSegmentsOptions : Record {
        @Field
        var id: String? = null

        /**
         * The JavaScript key is spelled isCancelable, unlike the property name.
         */
        @Field(key = "isCancelable")
        var isCancellable: Boolean = false

        @Field
        var isProgressTracked: Boolean = false

        /**
         * Comes from the JavaScript key maxDuration and is in seconds.
         */
        @Field(key = "maxDuration")
        var maxDurationSeconds: Double? = null

        @Field
        var deleteSegmentsWhenDone: Boolean = true

        @Field
        var progressUpdateIntervalMillis: Long = 100L

        val maxDuration: Duration?
            get() = maxDurationSeconds?.takeIf { it > 0 }?.toDuration(DurationUnit.SECONDS)
    }

    // Strings, numbers and lists of either become the lens's launch extras.
    private fun Map<String, Any?>.toLensExtras(): LensesComponent.Lens.Extras {
        val builder = LensesComponent.Lens.Extras.newBuilder()
        forEach { (key, value) ->
            when (value) {
                is String -> builder.putString(key, value)
                is Number -> builder.putNumber(key, value)
                is List<*> -> if (value.all { it is String }) {
                    builder.putStrings(key, *value.filterIsInstance<String>().toTypedArray())
                } else {
                    builder.putNumbers(key, *value.filterIsInstance<Number>().toTypedArray())
                }
            }
        }
        return builder.build()
    }
}
