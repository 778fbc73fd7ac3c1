/*
 * Passes a SnapAttributionAlignment to the preview view's setter. The corner-radius binder
 * substitutes a default for null, but this one has no fallback because its parameter type does not
 * allow null.
 */
package com.melritor.padlet.camera

internal object SnapAttributionAlignmentBinder : (CameraPreviewView, SnapAttributionAlignment) -> Unit {
  fun applySnapAttributionAlignment(
      view: CameraPreviewView,
      snapAttributionAlignment: SnapAttributionAlignment
  ) {
    view.snapAttributionAlignment = snapAttributionAlignment
  }

  override fun invoke(
      view: CameraPreviewView,
      snapAttributionAlignment: SnapAttributionAlignment
  ) = applySnapAttributionAlignment(view, snapAttributionAlignment)
}
