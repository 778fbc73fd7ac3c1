package com.melritor.padlet.uploader.request

import android.content.Context
import android.net.Uri
import android.util.Log
import com.melritor.padlet.uploader.body.NativeFileChunkBuffer
import com.melritor.padlet.uploader.body.resolveFromUri
import com.melritor.padlet.uploader.models.NativeBody
import java.io.IOException
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink

class BlobRequestHandler(
  private val contextProvider: ContextProvider,
) : RequestHandler<NativeBody.Blob> {
  /**
   * One open buffer per URI, shared by every chunk request for that file; both methods below are
   * synchronized so lookup and replacement of an entry can't interleave.
   */
  private val bufferCache = mutableMapOf<Uri, NativeFileChunkBuffer>()

  @Throws(IOException::class)
  override fun configureRequest(request: FetchRequest<NativeBody.Blob>, builder: Request.Builder) = builder.apply {
    val blobDescriptor = request.body.blob
    val context = contextProvider.provideContext()
    // Opening here means a missing or unreadable file throws from configureRequest, before the
    // request is built.
    val inputStream = getOrOpenInputStream(request, context)
    val blobDescriptorContentType = resolveFromUri(blobDescriptor.uri, context)
    // Streams only the requested byte range of the blob.
    val blobRequestBody = object : RequestBody() {
      override fun contentType(): MediaType? = blobDescriptorContentType

      override fun writeTo(sink: BufferedSink) {
        sink.write(inputStream.readBlobData(blobDescriptor.startByte, blobDescriptor.length))
      }
    }
    method(request.method.name, blobRequestBody)
  }

  override fun cleanUpRequest(request: FetchRequest<NativeBody.Blob>) {
    closeInputStreamIfEOF(request)
  }

  // Reuses the cached buffer for the URI when it can still serve the requested range.
  @Synchronized
  @Throws(IOException::class)
  fun getOrOpenInputStream(
    request: FetchRequest<NativeBody.Blob>,
    context: Context,
  ): NativeFileChunkBuffer {
    val blobDescriptor = request.body.blob
    val cachedBuffer = bufferCache[blobDescriptor.uri]
    if (cachedBuffer != null && cachedBuffer.canReadBlobData(blobDescriptor.startByte, blobDescriptor.length)) {
      return cachedBuffer
    }
    // The stale buffer is closed before it is replaced, so its stream doesn't stay open.
    cachedBuffer?.close()
    return NativeFileChunkBuffer(blobDescriptor.uri, context.contentResolver).also {
      bufferCache[blobDescriptor.uri] = it
    }
  }

  // Evicts and closes the cached buffer once it has nothing left to read.
  @Synchronized
  fun closeInputStreamIfEOF(request: FetchRequest<NativeBody.Blob>) {
    try {
      val blobDescriptor = request.body.blob
      val cachedBuffer = bufferCache[blobDescriptor.uri] ?: return
      // A buffer with bytes left is kept for the next chunk; one at end of file is evicted.
      if (cachedBuffer.available() > 0) {
        return
      }
      bufferCache.remove(blobDescriptor.uri)
      cachedBuffer.close()
    } catch (e: IOException) {
      // Errors are logged rather than thrown, so cleanup never fails the caller.
      Log.e("BlobRequestHandler", e.toString())
    }
  }
}
