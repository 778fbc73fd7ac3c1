/*
 * Returns the KType of non-null CameraSession whenever this function object is invoked.
 */
package com.melritor.padlet.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object CameraSessionKTypeReader : () -> KType {
    override fun invoke(): KType = typeOf<CameraSession>()
}
