/*
 * Turns a NativeRequestInit into an OkHttp Request by choosing a handler keyed on the runtime
 * class name of the request body. Each key may be registered once, and typed handlers are wrapped
 * so all of them share one map. buildRequest copies headers first and then lets the handler set
 * method and body; cleanUpRequest later routes to the handler found the same way.
 */
package com.melritor.padlet.uploader.request

import com.melritor.padlet.uploader.models.NativeBody
import com.melritor.padlet.uploader.models.NativeRequestInit
import java.io.IOException
import okhttp3.Request

class RequestBuilderFactory {
  /**
   * Type-erased handler form, letting handlers for different body types live in one map.
   */
  interface OpaqueRequestHandler {
    @Throws(IOException::class)
    fun <Body : NativeBody> configureRequest(request: FetchRequest<Body>, builder: Request.Builder): Request.Builder
    fun <Body : NativeBody> cleanUpRequest(request: FetchRequest<Body>)
  }

  private val requestHandlers: MutableMap<String, OpaqueRequestHandler> = mutableMapOf()

  fun registerOpaqueRequestHandler(key: String, handler: OpaqueRequestHandler) {
    // A duplicate key fails with IllegalArgumentException instead of replacing the earlier
    // handler.
    require(key !in requestHandlers) { "Another handler has already been registered for $key" }
    requestHandlers[key] = handler
  }

  /**
   * Registers a typed handler under its body class's name, wrapped in the opaque form.
   */
  inline fun <reified T : NativeBody> registerRequestHandler(handler: RequestHandler<T>) {
    // The key is T's Java class name, which must equal the body's runtime class name for lookup to
    // succeed; the unchecked casts depend on that match.
    registerOpaqueRequestHandler(T::class.java.name, object : OpaqueRequestHandler {
      @Suppress("UNCHECKED_CAST")
      override fun <Body : NativeBody> configureRequest(request: FetchRequest<Body>, builder: Request.Builder) =
        handler.configureRequest(request as FetchRequest<T>, builder)

      @Suppress("UNCHECKED_CAST")
      override fun <Body : NativeBody> cleanUpRequest(request: FetchRequest<Body>) =
        handler.cleanUpRequest(request as FetchRequest<T>)
    })
  }

  private fun <Body : NativeBody> getRequestHandler(
    request: FetchRequest<Body>,
  ) : OpaqueRequestHandler {
    // Lookup uses the exact runtime class name, so a subclass of a registered type is not matched;
    // an unregistered type throws NullPointerException.
    return requestHandlers[request.body::class.java.name]
      ?: throw NullPointerException(
        "Request handler for body type ${request.body::class} not found, did you forget to register it?",
      )
  }

  @Throws(IOException::class)
  fun buildRequest(uri: String, requestInit: NativeRequestInit): Request {
    val builder = Request.Builder().url(uri)

    val request = FetchRequest.from(requestInit)
    // Add all headers from the NativeRequest to the OkHttp Builder.
    request.headers?.forEach { builder.header(it.key, it.value) }

    // Headers are already set, so any header the handler sets afterwards replaces them.
    val requestHandler = getRequestHandler(request)
    return requestHandler.configureRequest(request, builder).build()
  }

  fun cleanUpRequest(requestInit: NativeRequestInit) {
    // A fresh FetchRequest is derived from the same init, so cleanup reaches the handler chosen at
    // build time.
    val request = FetchRequest.from(requestInit)
    val requestHandler = getRequestHandler(request)
    requestHandler.cleanUpRequest(request)
  }
}
