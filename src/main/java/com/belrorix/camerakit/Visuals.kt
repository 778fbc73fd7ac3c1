/*
 * A lens processor's link to the visuals that lenses draw with, attached with a Config.
 */
package com.belrorix.camerakit

import java.io.Closeable

interface Visuals {
    interface Config

    fun attachVisuals(config: Config): Closeable
}
