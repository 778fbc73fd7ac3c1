/*
 * A singleton usable as a () -> KType; each call builds the type with typeOf.
 */
package com.melritor.padlet.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the [KType] of `String`.
 */
object StringTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
