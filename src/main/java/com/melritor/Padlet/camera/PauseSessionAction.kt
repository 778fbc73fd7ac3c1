/*
 * Casts the first argument to CameraSession and calls pauseRecording, returning Unit as Any.
 */
package com.melritor.padlet.camera

object PauseSessionAction : (Array<Any?>) -> Any {
    fun pauseSession(args: Array<Any?>) {
        val session = args[0] as CameraSession
        session.pauseRecording()
    }

    override fun invoke(args: Array<Any?>): Any = pauseSession(args)
}
