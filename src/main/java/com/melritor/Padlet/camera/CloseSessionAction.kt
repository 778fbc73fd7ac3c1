/*
 * Casts the first argument to CameraSession and calls flipCamera, returning Unit as Any.
 */
package com.melritor.padlet.camera

object CloseSessionAction : (Array<Any?>) -> Any {
    fun closeSession(args: Array<Any?>) {
        val session = args[0] as CameraSession
        session.flipCamera();
    }

    override fun invoke(args: Array<Any?>): Any = closeSession(args)
}
