/*
 * Configures requests with no body, attaching an empty body only for methods that OkHttp requires
 * to carry one.
 */
package com.melritor.padlet.uploader.request

import com.melritor.padlet.uploader.models.NativeBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.http.HttpMethod

object NullBodyRequestHandler : RequestHandler<NativeBody.Null> {
  override fun configureRequest(request: FetchRequest<NativeBody.Null>, builder: Request.Builder) = builder.apply {
    val methodName = request.method.name
    // POST gets a zero-length body with no content type, while GET gets null, since OkHttp rejects
    // a missing body on POST and any body on GET.
    method(methodName, if (HttpMethod.requiresRequestBody(methodName)) ByteArray(0).toRequestBody(null) else null)
  }

  override fun cleanUpRequest(request: FetchRequest<NativeBody.Null>) {
  }
}
