/*
 * Sends a text body with the request's own method, taking the media type from the request's
 * Content-Type header.
 */
package com.melritor.padlet.uploader.request

import com.melritor.padlet.uploader.models.NativeBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object StringBodyRequestHandler : RequestHandler<NativeBody.String> {
  override fun configureRequest(
    request: FetchRequest<NativeBody.String>,
    builder: Request.Builder,
  ) = builder.apply {
    val stringContent = request.body.content
    // With no headers or no Content-Type entry, the body is sent as text/plain.
    val contentType = request.headers?.get("Content-Type") ?: "text/plain"
    // toMediaType throws IllegalArgumentException if the header value is not a valid media type.
    val stringRequestBody = stringContent.toRequestBody(contentType.toMediaType())
    method(request.method.name, stringRequestBody)
  }

  override fun cleanUpRequest(request: FetchRequest<NativeBody.String>) = Unit
}
