/*
 * Sets the preview view's corner radius and substitutes 0f when the value is null.
 */
package com.melritor.padlet.camera

internal object CornerRadiusBinder : (CameraPreviewView, Float?) -> Unit {
  fun applyCornerRadius(view: CameraPreviewView, cornerRadius: Float?) {
    // For example, null becomes 0f, while 12f is passed through as 12f.
    view.cornerRadius = cornerRadius ?: 0f
  }

  override fun invoke(view: CameraPreviewView, cornerRadius: Float?) = applyCornerRadius(view, cornerRadius)
}
