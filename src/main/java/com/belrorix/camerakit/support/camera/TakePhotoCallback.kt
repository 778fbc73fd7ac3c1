/*
 * Provides a callback that accepts a captured photo bitmap and discards it.
 */
package com.belrorix.camerakit.support.camera

import android.graphics.Bitmap

private object TakePhotoCallback : (Bitmap) -> Unit {
    override fun invoke(it: Bitmap) {
        // no-op
    }
}
