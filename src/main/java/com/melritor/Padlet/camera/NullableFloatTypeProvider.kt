/*
 * Supplies the KType of nullable Float each time it is invoked.
 */
package com.melritor.padlet.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object NullableFloatTypeProvider : () -> KType {
    override fun invoke(): KType = typeOf<Float?>()
}
