/*
 * Casts the first argument to CameraSession and calls close, returning Unit as Any.
 */
package com.melritor.padlet.camera

object CloseSessionAction : (Array<Any?>) -> Any {
    fun closeSession(args: Array<Any?>) {
        val session = args[0] as CameraSession
        session.close()
    }

    override fun invoke(args: Array<Any?>): Any = closeSession(args)
}
