/*
 * Exposes two promise-based methods to React Native JavaScript under the module name returned by
 * getName. constructFile turns a URI string into a NativeFile holding the URI, display name, byte
 * size and content type. readFile decodes a map as a NativeFile and pairs its URI with an offset
 * and length in a NativeBlob. Both results are wrapped in a NativeModel case, encoded with
 * ReactEncoder and DefaultReactFactory, and converted into a native value that resolves the
 * promise.
 */
package com.melritor.padlet.uploader

import android.net.Uri
import android.provider.OpenableColumns
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.melritor.padlet.foundation.serialization.DefaultReactFactory
import com.melritor.padlet.foundation.serialization.decoding.ReactDecoder
import com.melritor.padlet.foundation.serialization.encoding.ReactEncoder
import com.melritor.padlet.uploader.body.resolveFromUri
import com.melritor.padlet.uploader.models.NativeBlob
import com.melritor.padlet.uploader.models.NativeFile
import com.melritor.padlet.uploader.models.NativeModel
import java.io.File
import kotlinx.serialization.serializer

class NativeFileReader(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String {
        return "PLNativeFileReader"
    }

    @ReactMethod
    fun constructFile(uriString: String, promise: Promise) {
        try {
            val uri = Uri.parse(uriString)

            val name =
                uri.path?.let { path ->
                    File(path).name
                } ?: uriString.substringAfterLast("/")

            // The size is the SIZE column of the first row of the resolver query, and it is 0 when
            // the query returns no cursor.
            val size =
                reactApplicationContext.contentResolver.query(uri, null, null, null, null)?.use {
                    val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                    it.moveToFirst()
                    it.getLong(sizeIndex)
                } ?: 0L

            // The resolved media type is stored as text, and it falls back to
            // application/octet-stream.
            val contentType = resolveFromUri(uri, reactApplicationContext).toString()

            val fileModel = NativeFile(uri, name, size, contentType)
            val factory = DefaultReactFactory
            // Encoding against the NativeModel serializer keeps the File case wrapper, so the
            // caller can tell this result apart from a Blob.
            val encoder = ReactEncoder(serializer<NativeModel>().descriptor, factory)
            encoder.encodeSerializableValue(serializer<NativeModel>(), NativeModel.File(fileModel))
            val fileMap = encoder.reactValue.toNativeValue(factory)

            promise.resolve(fileMap)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    @ReactMethod
    fun readFile(
        fileMap: ReadableMap,
        offset: Int,
        length: Int,
        promise: Promise,
    ) {
        try {
            val decoder = ReactDecoder.for_(fileMap, serializer<NativeFile>().descriptor)
            // Only the URI is kept from the decoded file, and its name, size and type are ignored
            // here.
            val uri = decoder.decodeSerializableValue(serializer<NativeFile>()).uri
            // The offset is widened to Long while the length stays an Int.
            val blob = NativeBlob(uri, offset.toLong(), length)
            val factory = DefaultReactFactory
            val encoder = ReactEncoder(serializer<NativeModel>().descriptor, factory)
            encoder.encodeSerializableValue(serializer<NativeModel>(), NativeModel.Blob(blob))
            val blobMap = encoder.reactValue.toNativeValue(factory)

            promise.resolve(blobMap)
        } catch (e: RuntimeException) {
            promise.reject(e)
        }
    }
}
