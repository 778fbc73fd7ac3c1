/*
 * Supplies the KType of nullable String, so its nullability is part of the type.
 */
package com.melritor.padlet.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object NullableStringTypeProvider : () -> KType {
    override fun invoke(): KType = typeOf<String?>()
}
