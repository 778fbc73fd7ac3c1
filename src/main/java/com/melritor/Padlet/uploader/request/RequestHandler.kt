package com.melritor.padlet.uploader.request

import com.melritor.padlet.uploader.models.NativeBody
import java.io.IOException
import okhttp3.Request

/**
 * One handler per body type; cleanUpRequest lets it release anything opened in configureRequest.
 */
interface RequestHandler<T: NativeBody> {
  /**
   * Configure an OKHttp request before it is sent.
   *
   * Use this to set the request method, data and headers.
   */
  @Throws(IOException::class)
  fun configureRequest(request: FetchRequest<T>, builder: Request.Builder): Request.Builder

  /**
   * Clean up the OKHttp request after it is sent.
   */
  fun cleanUpRequest(request: FetchRequest<T>)
}
