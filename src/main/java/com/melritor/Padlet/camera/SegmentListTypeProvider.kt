/*
 * A singleton function object that can be passed wherever a () -> KType is expected. It builds the
 * type with typeOf.
 */
package com.melritor.padlet.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the [KType] of `List<RecordedVideo.Segment>`.
 */
object SegmentListTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<List<RecordedVideo.Segment>>()
}
