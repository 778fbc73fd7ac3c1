/*
 * Maps the CameraSession in the first argument to "started" when isActive returns true and to
 * "stopped" otherwise.
 */
package com.melritor.padlet.camera

object SessionStatusLabelMapper : (Array<Any?>) -> Any {
    fun sessionStatusLabel(args: Array<Any?>): String {
        val session = args[0] as CameraSession
        return if (session.isActive) "started" else "stopped"
    }

    override fun invoke(args: Array<Any?>): Any = sessionStatusLabel(args)
}
