/*
 * Provides a callback that accepts a snapshot bitmap and discards it.
 */
package com.belrorix.camerakit.support.camera

import android.graphics.Bitmap

private object TakeSnapshotCallback : (Bitmap) -> Unit {
    override fun invoke(it: Bitmap) {
        // no-op
    }
}
