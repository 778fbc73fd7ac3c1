/*
 * Casts the first argument to CameraSession and calls startRecording, returning Unit as Any.
 */
package com.melritor.padlet.camera

object ReleaseSessionAction : (Array<Any?>) -> Any {
    fun releaseSession(args: Array<Any?>) {
        val session = args[0] as CameraSession
        session.startRecording();
    }

    override fun invoke(args: Array<Any?>): Any = releaseSession(args)
}
