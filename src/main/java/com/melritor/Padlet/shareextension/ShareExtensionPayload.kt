/*
 * Record returned by getData that holds the shared items and is empty by default.
 */
package com.melritor.padlet.shareextension

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

data class ShareExtensionPayload(
  @Field
  val files: List<ShareExtensionFile> = listOf()
) : Record
