/*
 * Builds a multipart/form-data POST from form fields, adding text fields as plain parts and file
 * fields as parts backed by NativeFileRequestBody through the content resolver. When progress is
 * observed, each file part reports to the shared listener under the request's id. A fresh random
 * boundary is generated for every request.
 */
package com.melritor.padlet.uploader.request

import com.melritor.padlet.uploader.body.NativeFileRequestBody
import com.melritor.padlet.uploader.body.NativeFileRequestBody.UploadProgressListener
import com.melritor.padlet.uploader.models.NativeBody
import com.melritor.padlet.uploader.models.NativeFormData.Value
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.UUID
import okhttp3.MultipartBody
import okhttp3.Request

class FormDataRequestHandler(
  private val contextProvider: ContextProvider,
  val requestProgressListener: RequestProgressListener,
) : RequestHandler<NativeBody.FormData> {
  override fun configureRequest(request: FetchRequest<NativeBody.FormData>, builder: Request.Builder) = builder.apply {
    // A new boundary per request keeps it unlikely to occur inside any part's content.
    val randomMultipartBoundary = generateRandomBoundary()
    val multipartBodyBuilder = MultipartBody.Builder(randomMultipartBoundary).setType(MultipartBody.FORM)

    request.body.formData.formData.forEach { (fieldName, value) ->
      when (value) {
        is Value.Text -> multipartBodyBuilder.addFormDataPart(fieldName, value.content)
        is Value.File -> {
          val formDataFile = value.file
          val fileRequestBody = NativeFileRequestBody(
            file = formDataFile,
            contentResolver = contextProvider.provideContext().contentResolver,
          )
          if (request.observeProgress) {
            // The listener holds the handler only weakly, so a pending body does not keep the
            // handler alive; once the handler is collected, progress updates are dropped.
            val weakThis = WeakReference(this@FormDataRequestHandler)
            fileRequestBody.setUploadProgressListener(object : UploadProgressListener {
              override fun onProgress(progress: Float) {
                weakThis.get()?.let { handler ->
                  handler.requestProgressListener.onRequestProgress(request.requestId, progress)
                }
              }
            })
          }
          // An explicit file name wins; otherwise the file's own name is used.
          val fileName = value.fileName ?: formDataFile.name
          multipartBodyBuilder.addFormDataPart(fieldName, fileName, fileRequestBody)
        }
      }
    }

    // The method is POST regardless of request.method.
    post(multipartBodyBuilder.build())
  }

  override fun cleanUpRequest(request: FetchRequest<NativeBody.FormData>) {
  }

  private companion object {
    private const val BOUNDARY_PREFIX = "PadletUploadBoundary"
    private val hexCharacters = "0123456789abcdef".toCharArray()

    private fun hexStringFromBytes(bytes: ByteArray): String {
      val chars = CharArray(bytes.size * 2)
      for (index in bytes.indices) {
        // Masking with 0xFF maps a signed byte to 0–255, so byte -1 becomes 255 and writes "ff",
        // high nibble first.
        val value = 0xFF and bytes[index].toInt()
        chars[index * 2] = hexCharacters[value ushr 4]
        chars[index * 2 + 1] = hexCharacters[value and 0x0F]
      }
      return String(chars)
    }

    private fun generateRandomBoundary(): String {
      val uuid = UUID.randomUUID()
      // The UUID's two longs fill 16 bytes in ByteBuffer's default big-endian order, giving 32 hex
      // characters; with the 20-character prefix the boundary is 52 characters.
      val buffer = ByteBuffer.allocate(16)
      buffer.putLong(uuid.mostSignificantBits)
      buffer.putLong(uuid.leastSignificantBits)
      val hexStringFromUUID = hexStringFromBytes(buffer.array())
      return BOUNDARY_PREFIX + hexStringFromUUID
    }
  }
}
