/*
 * Keeps one upload's metrics: when it began, how many bytes the server has confirmed and how it
 * ended, which it logs when the upload finishes.
 */
package com.melritor.padlet.uploader

import android.os.SystemClock
import android.util.Log

class UploadNotifier(private val uploadId: String) {
    private var startedAt = 0L
    private var uploadedBytes = 0L

    fun begin() {
        startedAt = SystemClock.elapsedRealtime()
        uploadedBytes = 0
    }

    fun reportUploadedBytes(bytes: Long) {
        uploadedBytes = bytes
    }

    fun finish(success: Boolean, error: Throwable? = null) {
        val duration = SystemClock.elapsedRealtime() - startedAt
        if (success) {
            Log.i(TAG, "Upload $uploadId finished: $uploadedBytes bytes in $duration ms")
        } else {
            Log.w(TAG, "Upload $uploadId ended after $uploadedBytes bytes in $duration ms", error)
        }
    }

    private companion object {
        const val TAG = "UploadNotifier"
    }
}
