/*
 * What an upload has opened, closed together once the upload ends however it ends.
 */
package com.melritor.padlet.uploader

import java.io.Closeable

class UploadResources {
    private val resources = mutableListOf<Closeable>()

    @Synchronized
    fun register(resource: Closeable) {
        resources.add(resource)
    }

    @Synchronized
    fun release() {
        resources.forEach { runCatching { it.close() } }
        resources.clear()
    }
}
