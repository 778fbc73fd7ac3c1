/*
 * Supplies the KType of nullable CameraSession, unlike the other CameraSession providers, which give
 * non-null.
 */
package com.melritor.padlet.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object NullableCameraSessionTypeProvider : () -> KType {
    override fun invoke(): KType = typeOf<CameraSession?>()
}
