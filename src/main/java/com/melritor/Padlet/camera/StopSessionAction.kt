/*
 * Casts the first argument to CameraSession and calls pauseRecording, returning Unit as Any.
 */
package com.melritor.padlet.camera

object StopSessionAction : (Array<Any?>) -> Any {
    fun stopSession(args: Array<Any?>) {
        val session = args[0] as CameraSession
        session.pauseRecording();
    }

    override fun invoke(args: Array<Any?>): Any = stopSession(args)
}
