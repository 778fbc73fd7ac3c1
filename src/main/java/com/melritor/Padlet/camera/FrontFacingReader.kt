/*
 * Returns the isFrontFacing result of the CameraSession in the first argument, typed as nullable
 * Any.
 */
package com.melritor.padlet.camera

object FrontFacingReader : (Array<Any?>) -> Any? {
    fun readFrontFacing(args: Array<Any?>): Any? {
        val session = args[0] as CameraSession
        return session.isFrontFacing
    }

    override fun invoke(args: Array<Any?>): Any? = readFrontFacing(args)
}
