/*
 * Normalizes a NativeRequestInit into the typed FetchRequest that handlers and
 * RequestBuilderFactory consume, filling in defaults for optional fields.
 */
package com.melritor.padlet.uploader.request

import com.melritor.padlet.uploader.models.NativeBody
import com.melritor.padlet.uploader.models.NativeHeaders
import com.melritor.padlet.uploader.models.NativeRequestInit
import com.melritor.padlet.uploader.models.NativeRequestMethod

data class FetchRequest<Body : NativeBody>(
  val requestId: String,
  val method: NativeRequestMethod,
  val headers: NativeHeaders?,
  val body: Body,
  val observeProgress: Boolean,
) {
  companion object {
    fun from(requestInit: NativeRequestInit) = FetchRequest(
      requestId = requestInit.requestId,
      method = requestInit.method ?: NativeRequestMethod.GET,
      headers = requestInit.headers,
      body = requestInit.body,
      observeProgress = requestInit.observeProgress,
    )
  }
}
