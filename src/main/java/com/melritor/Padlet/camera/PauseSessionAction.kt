/*
 * Casts the first argument to CameraSession and calls resumeRecording, returning Unit as Any.
 */
package com.melritor.padlet.camera

object PauseSessionAction : (Array<Any?>) -> Any {
    fun pauseSession(args: Array<Any?>) {
        val session = args[0] as CameraSession
        session.resumeRecording();
    }

    override fun invoke(args: Array<Any?>): Any = pauseSession(args)
}
