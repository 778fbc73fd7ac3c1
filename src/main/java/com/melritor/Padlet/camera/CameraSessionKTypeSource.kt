/*
 * Supplies the KType of non-null CameraSession each time it is invoked.
 */
package com.melritor.padlet.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object CameraSessionKTypeSource : () -> KType {
    override fun invoke(): KType = typeOf<CameraSession>()
}
