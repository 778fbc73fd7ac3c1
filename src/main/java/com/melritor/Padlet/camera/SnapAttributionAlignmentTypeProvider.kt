/*
 * Supplies the KType of non-null SnapAttributionAlignment each time it is invoked.
 */
package com.melritor.padlet.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SnapAttributionAlignmentTypeProvider : () -> KType {
    override fun invoke(): KType = typeOf<SnapAttributionAlignment>()
}
