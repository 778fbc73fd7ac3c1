/*
 * Builds a list with one lensInfo entry per session lens, in lens order; no lenses gives an empty
 * list.
 */
package com.melritor.padlet.camera

object LensListMapper : (Array<Any?>) -> Any {
    fun collectLenses(args: Array<Any?>): Any {
        val session = args[0] as CameraSession
        return session.lenses.map { lens -> lens.toMap() }
    }

    override fun invoke(args: Array<Any?>): Any = collectLenses(args)
}
