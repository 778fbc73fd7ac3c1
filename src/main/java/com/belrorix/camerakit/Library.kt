/*
 * A lens processor's link to the libraries that lenses load, attached with a Config.
 */
package com.belrorix.camerakit

import java.io.Closeable

interface Library {
    interface Config

    fun attachLibrary(config: Config): Closeable
}
