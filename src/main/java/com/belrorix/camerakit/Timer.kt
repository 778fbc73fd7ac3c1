/*
 * A lens processor's link to the clock that lenses run on, attached with a Config.
 */
package com.belrorix.camerakit

import java.io.Closeable

interface Timer {
    interface Config

    fun attachTimer(config: Config): Closeable
}
