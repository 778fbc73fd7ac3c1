/*
 * Casts the first two arguments to nullable CameraSession and String; nulls pass, but other types
 * make the casts throw.
 */
package com.melritor.padlet.camera

object SessionEventHandler : (Array<Any?>) -> Unit {
    fun handleEvent(args: Array<Any?>) {
        val session = args[0] as CameraSession?
        val event = args[1] as String?
    }

    override fun invoke(args: Array<Any?>) = handleEvent(args)
}
