/*
 * Waits for the session to start, then resolves the inner promise with null. If start throws a
 * coded or module-destroyed error, the resolve is skipped and the outer promise is rejected.
 */
package com.melritor.padlet.camera

import expo.modules.core.errors.ModuleDestroyedException
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

/**
 * Coroutine: starts the camera session and resolves with null.
 */
internal suspend fun startAndResolve(
  session: CameraSession,
  promise: Promise,
  innerPromise: Promise,
) {
  try {
    session.start()
    innerPromise.resolve(null)
  } catch (error: CodedException) {
    promise.reject(error)
  } catch (error: ModuleDestroyedException) {
    promise.reject("PadletCamera", "PadletCamera module destroyed", error)
  }
}
