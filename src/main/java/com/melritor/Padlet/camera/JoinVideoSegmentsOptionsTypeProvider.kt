/*
 * A singleton that can be passed as a () -> KType; each call builds the options type with typeOf.
 */
package com.melritor.padlet.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the [KType] of `JoinVideoSegmentsOptions`.
 */
object JoinVideoSegmentsOptionsTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<PadletCameraModule.JoinVideoSegmentsOptions>()
}
