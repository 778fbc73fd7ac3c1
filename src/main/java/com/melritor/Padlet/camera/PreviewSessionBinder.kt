/*
 * Hands the given session, including null, unchanged to the preview view's setCameraSession, as a
 * two-argument function object.
 */
package com.melritor.padlet.camera

internal object PreviewSessionBinder : (CameraPreviewView, CameraSession?) -> Unit {
  fun bindSession(view: CameraPreviewView, session: CameraSession?) {
    view.cameraSession = session
  }

  override fun invoke(view: CameraPreviewView, session: CameraSession?) = bindSession(view, session)
}
