/*
 * Always returns the string "none", whatever the session; the first argument is cast to nullable
 * CameraSession, so null passes.
 */
package com.melritor.padlet.camera

object DefaultSessionValue : (Array<Any?>) -> Any {
    fun defaultSessionValue(args: Array<Any?>): Any {
        val session = args[0] as CameraSession?
        return "none"
    }

    override fun invoke(args: Array<Any?>): Any = defaultSessionValue(args)
}
