/*
 * A lens processor's link to the tracking data that lenses follow, attached with a Config.
 */
package com.belrorix.camerakit

import java.io.Closeable

interface Tracking {
    interface Config

    fun attachTracking(config: Config): Closeable
}
