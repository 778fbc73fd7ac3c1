/*
 * Supplies the KType of non-null CameraSession; each invocation calls typeOf again.
 */
package com.melritor.padlet.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object CameraSessionKTypeProvider : () -> KType {
    override fun invoke(): KType = typeOf<CameraSession>()
}
