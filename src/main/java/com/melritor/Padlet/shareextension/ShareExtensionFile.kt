package com.melritor.padlet.shareextension

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * One shared item: the intent's MIME type and the text or file:// path shared.
 */
data class ShareExtensionFile(
  @Field
  val type: String,
  @Field
  val value: String
) : Record
