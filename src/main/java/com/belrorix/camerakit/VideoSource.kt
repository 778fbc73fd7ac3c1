/*
 * A lens processor's link to a video that lenses play, attached with a Config.
 */
package com.belrorix.camerakit

import java.io.Closeable

interface VideoSource {
    interface Config

    fun attachVideoSource(config: Config): Closeable
}
