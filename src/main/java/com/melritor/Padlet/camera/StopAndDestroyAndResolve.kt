/*
 * Waits for the session to stop and be destroyed, then resolves the inner promise with no value. A
 * coded or module-destroyed error skips the resolve and rejects the outer promise.
 */
package com.melritor.padlet.camera

import expo.modules.core.errors.ModuleDestroyedException
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

/**
 * Coroutine: stops/destroys the camera session and resolves.
 */
internal suspend fun stopAndDestroyAndResolve(
  session: CameraSession,
  promise: Promise,
  innerPromise: Promise,
) {
  try {
    session.dispose()
    innerPromise.resolve()
  } catch (error: CodedException) {
    promise.reject(error)
  } catch (error: ModuleDestroyedException) {
    promise.reject("PadletCamera", "PadletCamera module destroyed", error)
  }
}
