/*
 * Trim request record: source video URI plus a window in seconds.
 */
package com.melritor.padlet.videotrimming

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

internal data class TrimVideoParams(
  @Field
  val videoUri: String,

  @Field
  val startSeconds: Double,

  @Field
  val endSeconds: Double
) : Record
