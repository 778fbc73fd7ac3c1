/*
 * Wraps a camera-and-lens pipeline in a shared object that outlives any single running pipeline.
 * CameraSession remembers the group id, preview views and lens observers while stopped, and
 * replays them into a fresh Instance when start runs. Instance owns a lifecycle registry, a
 * CameraX frame source and the lens session, and fans status, recording, lens-list and error
 * callbacks out to its listeners. CameraSession's own listener turns those callbacks into emitted
 * CameraSessionEvent values. Calls that need a running pipeline throw SessionNotStarted until
 * start completes, and dispose returns the session to that stopped state so start can be called
 * again.
 */
package com.melritor.padlet.camera

import android.os.Handler
import android.os.Looper
import android.view.TextureView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.belrorix.camerakit.Session
import com.belrorix.camerakit.common.Consumer
import com.belrorix.camerakit.connectOutput
import com.belrorix.camerakit.lenses.LensesComponent
import com.belrorix.camerakit.lenses.LensesComponent.Lens
import com.belrorix.camerakit.newBuilder
import com.belrorix.camerakit.support.camerax.CameraXImageProcessorSource
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.sharedobjects.SharedObject
import java.io.Closeable
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CameraSession internal constructor(
  appContext: AppContext,
  private val apiToken: String,
) : SharedObject(appContext), AutoCloseable {
  /**
   * The running pipeline, or null while stopped; it is non-null only after start succeeded, which
   * is what isActive reports.
   */
  private var instance: Instance? = null

  /**
   * Remembered so that a later start can apply it to the new Instance.
   */
  private var groupId: String? = null
  /**
   * Weak references, so a registration that is never closed does not keep a view or observer
   * alive; start skips cleared entries.
   */
  private val viewReferences = mutableSetOf<WeakReference<TextureView>>()
  private val observerReferences = mutableSetOf<WeakReference<LensAppliedListener>>()

  /**
   * Runs when the caller closes the handle from addPreview; closeable is null when the view was
   * registered while stopped, so only the remembered reference is dropped.
   */
  private fun removeViewReference(
    reference: WeakReference<TextureView>,
    closeable: Closeable?,
  ) {
    viewReferences.remove(reference)
    closeable?.close()
  }

  private fun removeObserverReference(
    reference: WeakReference<LensAppliedListener>,
    closeable: Closeable?,
  ) {
    observerReferences.remove(reference)
    closeable?.close()
  }

  val isActive: Boolean
    get() = instance != null

  /**
   * Empty while stopped; otherwise in the insertion order kept by lensesById.
   */
  val lenses: List<Lens>
    get() = instance?.lensesById?.values?.toList() ?: emptyList()

  /**
   * Defaults to true while stopped, matching the initial frontFacing of a new Instance.
   */
  val isFrontFacing: Boolean
    get() = instance?.isFrontFacing ?: true

  /**
   * Returns at once if already running. The instance field is assigned last, so if creation
   * throws, the session stays stopped and isActive stays false.
   */
  suspend fun start() {
    if (instance != null) {
      return
    }

    val context = appContext ?: throw Exceptions.AppContextLost()
    val listener =
      object : CameraSessionListener {
        override fun onStatusChanged(status: CameraSessionStatus) {
          emit(CameraSessionEvent.StatusChange(status))
        }

        override fun onRecordingStatusChanged(
          status: CameraRecordingStatus,
          video: RecordedVideo?,
          e: Exception?,
        ) {
          emit(CameraSessionEvent.RecordingStatusChange(status, video, e))
        }

        override fun onLensesChanged(lenses: List<Lens>) {
          emit(CameraSessionEvent.LoadedLensesChange(lenses))
        }

        override fun onError(error: Throwable) {
          emit(CameraSessionEvent.Error(error))
        }
      }

    // The listener goes in at creation rather than afterwards so that the STARTED status reported
    // inside start reaches it.
    val instance = Instance.createAndStart(context, apiToken, listener)
    groupId?.let { instance.setGroupId(it) }

    for (reference in viewReferences) {
      val view = reference.get() ?: continue
      instance.addPreview(view)
    }

    for (reference in observerReferences) {
      val observer = reference.get() ?: continue
      instance.addObserver(observer)
    }

    this.instance = instance
  }

  /**
   * Clears the field before awaiting Instance.dispose, so a second dispose returns immediately
   * instead of tearing down twice.
   */
  suspend fun dispose() {
    val instance = instance ?: return
    this.instance = null

    instance.dispose()
  }

  override fun close() {
    // Tears the pipeline down on the main thread without blocking the caller, which may be the
    // main thread itself.
    CoroutineScope(Dispatchers.Main).launch { dispose() }
  }

  /**
   * Closes the pipeline before delegating to the superclass.
   */
  override fun deallocate() {
    close()
    super.deallocate()
  }

  /**
   * Stored even while stopped so that start can reapply it.
   */
  fun setGroupId(groupId: String?) {
    this.groupId = groupId
    instance?.setGroupId(groupId)
  }

  /**
   * The returned handle always drops the remembered reference; it closes a live preview only if
   * the session was running when this call was made.
   */
  fun addPreview(view: TextureView): Closeable {
    val reference = WeakReference(view)
    viewReferences.add(reference)
    val closeable = instance?.addPreview(view)
    return Closeable { removeViewReference(reference, closeable) }
  }

  fun addObserver(observer: LensAppliedListener): Closeable {
    val reference = WeakReference(observer)
    observerReferences.add(reference)
    val closeable = instance?.addObserver(observer)
    return Closeable { removeObserverReference(reference, closeable) }
  }

  fun flipCamera() {
    instance?.flipCamera()
  }

  /**
   * While stopped, a null id answers the promise with success true, since no lens can be applied,
   * while a named lens is answered with SessionNotStarted.
   */
  fun applyLens(
    id: String?,
    launchData: Lens.Extras,
    promise: Promise,
  ) {
    val instance = instance
    if (instance == null) {
      if (id == null) {
        promise.resolve(mapOf("success" to true))
      } else {
        promise.reject(CameraSessionException.SessionNotStarted)
      }
      return
    }
    instance.applyLens(id, launchData, promise)
  }

  fun startRecording() {
    val instance = instance ?: throw CameraSessionException.SessionNotStarted
    instance.startRecording()
  }

  suspend fun stopRecording(cancel: Boolean): RecordedVideo? {
    val instance = instance ?: throw CameraSessionException.SessionNotStarted
    return instance.stopRecording(cancel)
  }

  fun pauseRecording() {
    val instance = instance ?: throw CameraSessionException.SessionNotStarted
    instance.pauseRecording()
  }

  fun resumeRecording() {
    val instance = instance ?: throw CameraSessionException.SessionNotStarted
    instance.resumeRecording()
  }

  /**
   * One run of the pipeline, built only through createAndStart; after dispose its registry is
   * DESTROYED and its lens session closed, so it is not reused.
   */
  private class Instance : LifecycleOwner {
    companion object {
      /**
       * Adds the listener before start so that it observes the STARTED status.
       */
      suspend fun createAndStart(
        context: AppContext,
        apiToken: String,
        listener: CameraSessionListener?,
      ): Instance {
        val instance = Instance(context, apiToken)
        if (listener != null) {
          instance.addListener(listener)
        }
        instance.start()
        return instance
      }
    }

    override val lifecycle: Lifecycle
      get() = lifecycleRegistry

    private val appContextRef: WeakReference<AppContext>
    private val appContext: AppContext
    /**
     * Synchronized collections because callbacks can reach them from different threads; iterating
     * one still needs its lock, which setGroupId and onLensesChanged take while copying.
     */
    private val listeners: MutableSet<CameraSessionListener> =
      Collections.synchronizedSet(mutableSetOf())
    /**
     * Keyed by a random UUID so that each handle removes exactly its own entry, even when the same
     * view is added twice.
     */
    private val previewCloseables: MutableMap<UUID, Closeable> =
      Collections.synchronizedMap(mutableMapOf())
    private val appliedLensListeners: MutableSet<LensAppliedListener> =
      Collections.synchronizedSet(mutableSetOf())

    private val lifecycleRegistry: LifecycleRegistry
    private val imageProcessorSource: CameraXImageProcessorSource

    private val cameraKitSession: Session

    /**
     * Non-null from startRecording until that recording's onStopped callback.
     */
    private var recording: CameraVideoRecording? = null
    private var appliedLens: Lens? = null
    private var frontFacing = true

    val isFrontFacing: Boolean
      get() = frontFacing

    // LinkedHashMap ensures order is honoured
    val lensesById: MutableMap<String, Lens> = LinkedHashMap()

    /**
     * Private so that callers must go through createAndStart, which also starts the pipeline.
     */
    private constructor(context: AppContext, apiToken: String) {
      this.appContextRef = WeakReference(context)
      this.appContext = appContextRef.get() ?: throw Exceptions.AppContextLost()

      val registry = LifecycleRegistry(this)
      // Initialise the registry in the created but not yet started state
      appContext.mainQueue.launch { registry.currentState = Lifecycle.State.CREATED }
      this.lifecycleRegistry = registry

      val reactContext = appContext.reactContext ?: throw Exceptions.ReactContextLost()

      // Passes this Instance as the LifecycleOwner, whose registry states start and dispose drive.
      this.imageProcessorSource =
        CameraXImageProcessorSource(
          reactContext.applicationContext,
          this,
          Executors.newSingleThreadExecutor(),
          reactContext.cacheDir,
        )

      // Errors reported by the lens session go to notifyError, which passes them to every
      // listener's onError.
      this.cameraKitSession =
        appContext.reactContext?.let { sessionContext ->
          newBuilder(sessionContext.applicationContext, this)
            .apiToken(apiToken)
            .imageProcessorSource(imageProcessorSource)
            .handleErrorsWith(Consumer<Throwable> { error -> notifyError(error) })
            .build()
        } ?: throw Exceptions.ReactContextLost()
    }

    /**
     * Runs the lifecycle change on the main thread and suspends until the frame source invokes its
     * callback; STARTED is reported only after that, outside the main-thread block.
     */
    suspend fun start() {
      withContext(Dispatchers.Main) {
        // Move the registry to the started state
        lifecycleRegistry.currentState = Lifecycle.State.STARTED

        // Start the input frames and wait for the source to report back
        suspendCoroutine { continuation ->
          imageProcessorSource.startPreview(frontFacing) { continuation.resume(Unit) }
        }
      }

      for (listener in listeners) {
        listener.onStatusChanged(CameraSessionStatus.STARTED)
      }
    }

    /**
     * Order matters: lifecycle DESTROYED first, then previews closed, frame input stopped and the
     * lens session closed last; STOPPED is reported only after all of that returns.
     */
    suspend fun dispose() {
      withContext(Dispatchers.Main) {
        // Move the registry to the destroyed state
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED

        // Close any previews that may be open
        val closeables = synchronized(previewCloseables) { previewCloseables.values.toList() }
        closeables.forEach { it.close() }

        // Stop input frames
        imageProcessorSource.stopPreview()

        // Close the underlying session
        cameraKitSession.close()
      }

      for (listener in listeners) {
        listener.onStatusChanged(CameraSessionStatus.STOPPED)
      }
    }

    /**
     * A null group empties the lens list, forgets the applied lens, sends listeners an empty list
     * and returns without a request. Otherwise the applied lens is dropped when it belongs to
     * another group, and onLensesChanged is registered as the callback for a request built from
     * groupId.
     */
    fun setGroupId(groupId: String?) {
      if (groupId == null) {
        lensesById.clear()
        this.appliedLens = null
        val lenses = emptyList<Lens>()
        synchronized(listeners) { listeners.toList() }.forEach { it.onLensesChanged(lenses) }
        return
      } else {
        synchronized(lensesById) { lensesById.values.removeAll { !matchesGroup(groupId, it) } }
        if (groupId != appliedLens?.getGroupId()) {
          this.appliedLens = null
        }
      }

      cameraKitSession.lenses
        .getLensPrefetcher()
        .prefetch(LensesComponent.LensPrefetcher.PrefetchRequest.AvailableGroups(setOf(groupId))) { onLensesChanged(it) }
    }

    /**
     * Toggles the flag immediately so isFrontFacing changes at once, while reconfiguring the
     * source is posted to the main thread. The posted block reads frontFacing when it runs, so two
     * quick flips from true both reconfigure to true.
     */
    fun flipCamera() {
      frontFacing = !frontFacing

      Handler(Looper.getMainLooper()).post {
        imageProcessorSource.stopPreview()
        imageProcessorSource.startPreview(frontFacing)
      }
    }

    fun addListener(listener: CameraSessionListener): Closeable {
      listeners.add(listener)
      return Closeable { removeListener(listener) }
    }

    /**
     * Each preview gets a fresh UUID key; the handle closes that preview and removes its entry.
     */
    fun addPreview(view: TextureView): Closeable {
      val closeable = cameraKitSession.processor.connectOutput(view)

      val id = UUID.randomUUID()
      synchronized(previewCloseables) { previewCloseables[id] = closeable }

      return Closeable { closePreview(closeable, id) }
    }

    fun addObserver(observer: LensAppliedListener): Closeable {
      this.appliedLensListeners.add(observer)
      return Closeable { removeObserver(observer) }
    }

    /**
     * Three outcomes. A null id clears the lens. An id absent from lensesById forgets the applied
     * lens, notifies observers with null and answers success false. A known id is handed to the
     * lens session, and setAppliedLens runs from its callback. Example: after setGroupId(null),
     * every non-null id takes the second branch.
     */
    fun applyLens(
      id: String?,
      launchData: Lens.Extras,
      promise: Promise?,
    ) {
      if (id == null) {
        cameraKitSession.lenses.getProcessor().clear { clearLens(promise) }
      } else {
        val lens = lensesById[id]

        if (lens == null) {
          appliedLens = null

          // Launched as a coroutine, so the promise below is answered without waiting for the
          // observers.
          appContext.mainQueue.launch {
            appliedLensListeners.forEach { it.onLensApplied(null) }
          }

          promise?.resolve(mapOf("success" to false))
          return
        }

        cameraKitSession.lenses.getProcessor().applyLensAsync(lens, launchData) { success ->
          setAppliedLens(lens, promise, success)
        }
      }
    }

    private fun clearLens(promise: Promise?) {
      appliedLens = null

      appContext.mainQueue.launch {
        appliedLensListeners.forEach { it.onLensApplied(null) }
      }

      promise?.resolve(mapOf("success" to true))
    }

    /**
     * Records the lens even when success is false or null, and passes success through to the
     * promise unchanged.
     */
    private fun setAppliedLens(
      lens: Lens,
      promise: Promise?,
      success: Boolean?,
    ) {
      appliedLens = lens

      appContext.mainQueue.launch {
        appliedLensListeners.forEach { it.onLensApplied(lens) }
      }

      promise?.resolve(mapOf("success" to success))
    }

    /**
     * Only one recording may exist at a time. The field is set before startStrict, so callbacks
     * fired during startup already see it as current.
     */
    fun startRecording() {
      if (recording != null) {
        throw CameraSessionException.RecordingInProgress
      }

      val reactContext = appContext.reactContext ?: throw Exceptions.ReactContextLost()
      val newRecording = CameraVideoRecording(reactContext, imageProcessorSource)
      newRecording.listener =
        object : CameraVideoRecording.RecordingListener {
          override fun onStarted() {
            listeners.forEach { it.onRecordingStatusChanged(CameraRecordingStatus.RECORDING) }
          }

          override fun onPaused() {
            listeners.forEach { it.onRecordingStatusChanged(CameraRecordingStatus.PAUSED) }
          }

          override fun onResumed() {
            listeners.forEach { it.onRecordingStatusChanged(CameraRecordingStatus.RECORDING) }
          }

          override fun onStopped(
            video: RecordedVideo?,
            error: Exception?,
          ) {
            // Identity check, so that a late stop callback from an older recording cannot clear a
            // newer one.
            if (recording === newRecording) {
              recording = null
            }
            listeners.forEach { it.onRecordingStatusChanged(CameraRecordingStatus.IDLE, video, error) }
          }
        }
      recording = newRecording
      newRecording.startStrict()
    }

    /**
     * Stopping with nothing recorded throws NoActiveRecording. A cancel in the same case instead
     * reports IDLE with RecordingAlreadyStopped to listeners and returns null, so a cancel never
     * throws for a missing recording.
     */
    suspend fun stopRecording(cancel: Boolean): RecordedVideo? {
      val recording = recording

      if (recording == null) {
        if (!cancel) {
          throw CameraSessionException.NoActiveRecording
        } else {
          listeners.forEach {
            it.onRecordingStatusChanged(
              CameraRecordingStatus.IDLE,
              null,
              CameraSessionException.RecordingAlreadyStopped,
            )
          }
          return null
        }
      }
      return recording.stop(cancel)
    }

    fun pauseRecording() {
      val recording = recording ?: throw CameraSessionException.NoActiveRecording
      recording.pause()
    }

    /**
     * Resuming reuses the recording's start rather than startStrict.
     */
    fun resumeRecording() {
      val recording = recording ?: throw CameraSessionException.NoActiveRecording
      recording.start()
    }

    private fun notifyError(error: Throwable) {
      for (listener in listeners) {
        listener.onError(error)
      }
    }

    private fun matchesGroup(
      groupId: String?,
      lens: Lens,
    ): Boolean = lens.getGroupId() == groupId

    /**
     * One result kind empties the map. The other merges lenses by id, replacing entries with the
     * same id and keeping the rest. Listeners get a copied list, and then the applied lens is
     * forgotten if its id is gone. Example: with the map holding x and y, y applied and a result
     * of [x], y stays applied.
     */
    private fun onLensesChanged(result: LensesComponent.LensPrefetcher.PrefetchResult) {
      when (result) {
        LensesComponent.LensPrefetcher.PrefetchResult.NoneResult -> {
          lensesById.clear()
        }
        is LensesComponent.LensPrefetcher.PrefetchResult.SomeResult -> {
          lensesById.putAll(result.lenses.associateBy { it.getId() })
        }
      }

      val lenses = lensesById.values.toList()
      synchronized(listeners) { listeners.toList() }.forEach { it.onLensesChanged(lenses) }

      appliedLens?.let {
        if (!lensesById.containsKey(it.getId())) {
          appliedLens = null
        }
      }
    }

    private fun removeObserver(observer: LensAppliedListener) {
      this.appliedLensListeners.remove(observer)
    }

    private fun removeListener(listener: CameraSessionListener) {
      listeners.remove(listener)
    }

    /**
     * Closes the preview first, then drops its entry under the map lock.
     */
    private fun closePreview(
      closeable: Closeable,
      id: UUID,
    ) {
      closeable.close()
      synchronized(previewCloseables) { previewCloseables.remove(id) }
    }
  }

  /**
   * Private, so only the listener built in CameraSession.start implements it; the defaults let
   * recording callbacks omit the video and error.
   */
  private interface CameraSessionListener {
    fun onStatusChanged(status: CameraSessionStatus)

    fun onRecordingStatusChanged(
      status: CameraRecordingStatus,
      video: RecordedVideo? = null,
      e: Exception? = null,
    )

    fun onLensesChanged(lenses: List<Lens>)

    fun onError(e: Throwable)
  }

  /**
   * A fun interface, so callers can pass a lambda; it receives null when no lens is applied.
   */
  fun interface LensAppliedListener {
    fun onLensApplied(lens: Lens?)
  }
}
