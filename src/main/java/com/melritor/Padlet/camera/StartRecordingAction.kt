/*
 * Casts the first argument to CameraSession and calls startRecording, returning Unit as Any.
 */
package com.melritor.padlet.camera

object StartRecordingAction : (Array<Any?>) -> Any {
    fun startRecording(args: Array<Any?>) {
        val session = args[0] as CameraSession
        session.startRecording()
    }

    override fun invoke(args: Array<Any?>): Any = startRecording(args)
}
