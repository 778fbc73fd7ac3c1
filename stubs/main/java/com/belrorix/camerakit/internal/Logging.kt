/*
 * Stand-in for the camera kit engine's logger (the kit's `internal` implementation is not in this
 * repository): messages go to Android's log under their tag.
 */
package com.belrorix.camerakit.internal

import android.util.Log

object Logging {
    val logger = Logger()

    class Logger {
        fun log(tag: String, message: String) {
            Log.d(tag, message)
        }
    }
}
