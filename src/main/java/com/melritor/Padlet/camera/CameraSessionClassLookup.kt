/*
 * Supplies the KType of nullable CameraSession, unlike the providers above, which give non-null.
 */
package com.melritor.padlet.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object CameraSessionClassLookup : () -> KType {
    override fun invoke(): KType = typeOf<CameraSession?>()
}
