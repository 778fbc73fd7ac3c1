/*
 * A singleton usable as a () -> KType; each call builds the type with typeOf.
 */
package com.melritor.padlet.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the [KType] of `CameraSession`.
 */
object CameraSessionTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<CameraSession>()
}
