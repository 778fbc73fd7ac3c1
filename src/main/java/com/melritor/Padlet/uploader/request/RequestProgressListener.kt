/*
 * Receives upload progress for a request, identified by its id.
 */
package com.melritor.padlet.uploader.request

fun interface RequestProgressListener {
    fun onRequestProgress(requestId: String, progress: Float)
}
