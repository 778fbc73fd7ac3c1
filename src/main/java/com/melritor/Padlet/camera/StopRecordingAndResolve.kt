/*
 * Waits for the session to stop recording, then resolves the inner promise with the video's map,
 * or with null when no video comes back. Coded or module-destroyed errors reject the outer promise
 * instead.
 */
package com.melritor.padlet.camera

import expo.modules.core.errors.ModuleDestroyedException
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

/**
 * Coroutine: stops the recording and resolves the recorded video's map (or null).
 */
internal suspend fun stopRecordingAndResolve(
  session: CameraSession,
  shouldReset: Boolean,
  promise: Promise,
  innerPromise: Promise,
) {
  try {
    val video = session.stopRecording(shouldReset)
    innerPromise.resolve(video?.toMap())
  } catch (error: CodedException) {
    promise.reject(error)
  } catch (error: ModuleDestroyedException) {
    promise.reject("PadletCamera", "PadletCamera module destroyed", error)
  }
}
