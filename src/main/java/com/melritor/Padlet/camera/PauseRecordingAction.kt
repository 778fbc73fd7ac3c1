/*
 * Casts the first argument to CameraSession and calls pauseRecording, returning Unit as Any.
 */
package com.melritor.padlet.camera

object PauseRecordingAction : (Array<Any?>) -> Any {
    fun pauseRecording(args: Array<Any?>) {
        val session = args[0] as CameraSession
        session.pauseRecording()
    }

    override fun invoke(args: Array<Any?>): Any = pauseRecording(args)
}
