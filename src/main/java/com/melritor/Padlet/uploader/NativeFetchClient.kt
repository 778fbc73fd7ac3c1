/*
 * Runs HTTP requests for JavaScript through OkHttp and reports their outcome as device events
 * rather than promise results. `fetch` decodes the request options, has the handler factory build
 * an OkHttp request for the body type, records the call under its request id, then enqueues it.
 * Success, failure, abort and debounced upload progress reach JS as `NativeFetchEvent` emissions
 * keyed by that request id. The callbacks, handlers and progress collector hold the module only
 * weakly, so work that finishes after the module is gone is dropped.
 */
package com.melritor.padlet.uploader

import android.content.Context
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.melritor.padlet.foundation.promise.ReactDeallocatedError
import com.melritor.padlet.foundation.serialization.DefaultReactFactory
import com.melritor.padlet.foundation.serialization.decoding.ReactDecoder
import com.melritor.padlet.foundation.serialization.encoding.ReactEncoder
import com.melritor.padlet.uploader.models.NativeBody
import com.melritor.padlet.uploader.models.NativeFetchEvent
import com.melritor.padlet.uploader.models.NativeRequestInit
import com.melritor.padlet.uploader.models.NativeResponse
import com.melritor.padlet.uploader.request.BlobRequestHandler
import com.melritor.padlet.uploader.request.ContextProvider
import com.melritor.padlet.uploader.request.FormDataRequestHandler
import com.melritor.padlet.uploader.request.NullBodyRequestHandler
import com.melritor.padlet.uploader.request.RequestBuilderFactory
import com.melritor.padlet.uploader.request.RequestProgressListener
import com.melritor.padlet.uploader.request.StringBodyRequestHandler
import java.io.IOException
import java.lang.ref.WeakReference
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.serialization.serializer
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class NativeFetchClient(reactContext: ReactApplicationContext) :
	ReactContextBaseJavaModule(reactContext) {

	/**
	 * Builds OkHttp requests from a NativeRequestInit.
	 * Body-specific work is delegated to a RequestHandler for each possible body type.
	 */
	internal val requestBuilderFactory = RequestBuilderFactory().apply {
		// The handlers keep only this weak reference, so once the module is collected a context
		// lookup throws `ReactDeallocatedError` and progress updates are silently skipped.
		val moduleWeakRef = WeakReference(this@NativeFetchClient)

		val contextProvider = object : ContextProvider {
			override fun provideContext(): Context =
				moduleWeakRef.get()?.reactApplicationContext ?: throw ReactDeallocatedError

		}

		// NativeBody.Null
		registerRequestHandler(NullBodyRequestHandler)

		// NativeBody.String
		registerRequestHandler(StringBodyRequestHandler)

		// NativeBody.FormData
		registerRequestHandler(
			FormDataRequestHandler(
				contextProvider,
				object : RequestProgressListener {
					override fun onRequestProgress(requestId: String, progress: Float) {
						moduleWeakRef.get()?.apply {
							// trySend drops the update instead of suspending when the collector is
							// busy; under the debounce below only the newest progress matters
							// anyway.
							progressChannel.trySend(NativeFetchEvent.Progress(requestId, progress))
						}
					}
				},
			),
		)

		// NativeBody.Blob
		registerRequestHandler(BlobRequestHandler(contextProvider))
	}

	private val scope = MainScope()

	private val httpClient: OkHttpClient = OkHttpClient()

	/**
	 * `Channel()` has no buffer, so a `trySend` succeeds only while the collector is waiting. All
	 * requests share this one stream and one debounce. For example, updates at 0, 50 and 120 ms
	 * followed by quiet emit only the 120 ms update, at about 220 ms.
	 */
	internal val progressChannel = Channel<NativeFetchEvent.Progress>().also { channel ->
		val moduleWeakRef = WeakReference(this@NativeFetchClient)

		scope.launch {
			// Progress updates are debounced by 100 ms before being sent to JS
			@OptIn(FlowPreview::class)
			channel.consumeAsFlow().debounce(100L).collect {
				moduleWeakRef.get()?.sendEvent(it)
			}
		}
	}

	private val unsafeActiveCalls: MutableMap<String, Call> = mutableMapOf()

	@ReactMethod
	fun fetch(uri: String, requestInitMap: ReadableMap, promise: Promise) {
		try {
			val requestInit: NativeRequestInit = ReactDecoder
				.for_(requestInitMap, serializer<NativeRequestInit>().descriptor)
				.decodeSerializableValue(serializer<NativeRequestInit>())
			val request: Request = requestBuilderFactory.buildRequest(uri, requestInit)
			val call = httpClient.newCall(request)
			// The call is registered before it is enqueued, so an `abort` arriving at any point
			// after this line can find and cancel it.
			registerRequestCall(requestInit.requestId, call)

			val requestId: String = requestInit.requestId
			val moduleWeakRef = WeakReference(this)

			FirebasePerfOkHttpClient.enqueue(call, object : Callback {
				override fun onFailure(call: Call, exception: IOException) {
					moduleWeakRef.get()?.apply {
						sendEvent(NativeFetchEvent.Failure(requestId, exception))
						requestBuilderFactory.cleanUpRequest(requestInit)
						deregisterRequestCall(requestId)
					}
				}

				override fun onResponse(call: Call, response: Response) {
					// The response is closed whether or not the module is still alive to read it.
					response.use {
						moduleWeakRef.get()?.apply {
							sendEvent(NativeFetchEvent.Success(requestId, NativeResponse(response)))
							requestBuilderFactory.cleanUpRequest(requestInit)
							deregisterRequestCall(requestId)
						}
					}
				}

			})

			// Resolving means the call was enqueued. The result arrives later as an event carrying
			// `requestId`.
			promise.resolve(null)
		} catch (error: Exception) {
			// Decoding or request-building errors reject here. If they happen before registration,
			// no call is recorded.
			promise.reject(error)
		}
	}

	@Synchronized
	private fun registerRequestCall(requestId: String, call: Call) {
		// `put` returns the call already stored under this id, if any. That earlier call is
		// cancelled, so a reused id keeps only the newest call.
		unsafeActiveCalls.put(requestId, call)?.cancel()
	}

	@Synchronized
	internal fun deregisterRequestCall(requestId: String) {
		unsafeActiveCalls.remove(requestId)
	}

	@Synchronized
	private fun cancelRequestCall(requestId: String) {
		// For an id that is unknown or already finished, `remove` returns null and nothing is
		// cancelled. Cancelling an enqueued OkHttp call makes its `onFailure` run with an
		// `IOException`.
		unsafeActiveCalls.remove(requestId)?.cancel()
	}

	@ReactMethod
	fun abort(requestId: String, promise: Promise) {
		cancelRequestCall(requestId)

		// `Abort` is emitted even when no call was found, so JS gets it for any id it passes.
		sendEvent(NativeFetchEvent.Abort(requestId))
		promise.resolve(null)
	}

	@ReactMethod
	fun addListener(eventName: String?) {
		// Required by NativeEventEmitter
	}

	@ReactMethod
	fun removeListeners(count: Int?) {
		// Required by NativeEventEmitter
	}

	override fun getName(): String =
		"PLNativeFetchClient"

	/**
	 * `reified` lets the serializer match the concrete event subtype, so each subtype's own fields
	 * are encoded before being converted to a native value and emitted under the event's own name.
	 */
	private inline fun <reified T : NativeFetchEvent> sendEvent(event: T) {
		val factory = DefaultReactFactory

		val encoder = ReactEncoder(serializer<T>().descriptor, factory)
		encoder.encodeSerializableValue(serializer<T>(), event)

		val nativeValue = encoder.reactValue.toNativeValue(factory)

		reactApplicationContext
			.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
			.emit(event.eventName, nativeValue)
	}
}
