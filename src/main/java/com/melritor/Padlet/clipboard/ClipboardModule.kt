/*
 * Exposes the Android clipboard to React Native: JavaScript can read or write text, copy out an
 * image, or ask what kinds of content are present, and a clipboard listener pushes the same
 * content summary as a ClipboardUpdated event. Every clipboard access is posted to the main thread
 * through useClipboardManager. The promise-returning calls go through
 * resolveUsingClipboardManager, which resolves or rejects the promise once the posted work has
 * run. Content summaries and image details are turned into React values with ReactEncoder before
 * they leave native code.
 */
package com.melritor.padlet.clipboard

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.melritor.padlet.foundation.serialization.DefaultReactFactory
import com.melritor.padlet.foundation.serialization.encoding.ReactEncoder
import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import kotlinx.serialization.serializer

public class ClipboardModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    /**
     * Written by the block that init posts to the main looper and read by the block that
     * invalidate posts there; the looper runs posts in order, so removal sees the listener that
     * was registered earlier.
     */
    private var clipChangedListener: ClipboardManager.OnPrimaryClipChangedListener? = null

    init {
        useClipboardManager { clipboardManager ->
            val listener = ClipboardManager.OnPrimaryClipChangedListener {
                // Any failure while reading or encoding the clip yields null, and a null payload
                // means no event is sent for that change.
                val payload: Any? = try {
                    val clipContents = readClipboardContents(clipboardManager)
                    val serializer = serializer<ClipboardContentDescriptor>()
                    val encoder = ReactEncoder(serializer.descriptor, DefaultReactFactory)
                    encoder.encodeSerializableValue(serializer, clipContents)
                    encoder.reactValue.toNativeValue(DefaultReactFactory)
                } catch (e: Exception) {
                    null
                }

                payload?.let {
                    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                        .emit("ClipboardUpdated", it)
                }
            }

            // The listener is removed when the module is invalidated.
            clipChangedListener = listener
            clipboardManager.addPrimaryClipChangedListener(listener)
        }
    }

    override fun invalidate() {
        super.invalidate()
        // Removal goes through the same main-thread queue as registration, so it cannot run ahead
        // of the posted registration.
        useClipboardManager { clipboardManager ->
            clipChangedListener?.let { clipboardManager.removePrimaryClipChangedListener(it) }
        }
    }

    private fun useClipboardManager(operation: (ClipboardManager) -> Unit) {
        // Work is posted rather than run inline, so callers return before the clipboard is
        // touched; if the clipboard service is missing, requireNotNull throws inside the posted
        // block, and resolveUsingClipboardManager turns that into a rejection.
        Handler(Looper.getMainLooper()).post {
            val context = reactApplicationContext
            val clipboardManager = requireNotNull(context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
            operation(clipboardManager)
        }
    }

    private fun <T> resolveUsingClipboardManager(promise: Promise, operation: (ClipboardManager) -> T) {
        useClipboardManager { clipboardManager ->
            try {
                val result = operation(clipboardManager)
                // A Unit result, such as the one setString produces, resolves the promise with
                // null instead.
                promise.resolve(if (result is Unit) null else result)
            } catch (error: Exception) {
                promise.reject(error)
            }
        }
    }

    @ReactMethod
    public fun getString(promise: Promise): Unit = resolveUsingClipboardManager(promise) { clipboardManager ->
        clipboardManager
            .primaryClip
            ?.let {
                var text: String? = null
                // Returns the text of the first item that is not blank; for example, items with
                // text "", "  " and "hi" give "hi". An absent clip or all-blank items give null.
                for (index in 0 until it.itemCount) {
                    val item = it.getItemAt(index)
                    if (!item.text.isNullOrBlank()) {
                        text = item.text.toString()
                        break
                    }
                }

                text
            }
    }

    @ReactMethod
    public fun setString(text: String, promise: Promise): Unit = resolveUsingClipboardManager(promise) { clipboardManager ->
        clipboardManager.setPrimaryClip(ClipData.newPlainText(null, text))
    }

    @ReactMethod
    public fun getImage(promise: Promise): Unit = resolveUsingClipboardManager(promise) { clipboardManager ->
        clipboardManager
            .primaryClip
            ?.takeIf { it.itemCount > 0 }
            ?.let { clipData ->
                var image: Any? = null
                for (index in 0 until clipData.itemCount) {
                    val item = clipData.getItemAt(index)
                    // Only items with a content URI whose resolved type starts with image/ are
                    // copied; other items are skipped, and if none match, the promise resolves
                    // with null.
                    val mimeType = item.uri?.let { reactApplicationContext.contentResolver.getType(it) }
                    if (mimeType != null && mimeType.startsWith("image/")) {
                        val uri = item.uri
                        // A URI without a last path segment throws here and rejects the promise.
                        val fileName = requireNotNull(uri.lastPathSegment)
                        // Copy the first clipboard image into the cache so it can be shared through the file provider.
                        val cacheDir = reactApplicationContext.cacheDir
                        val internalFile = File(cacheDir, fileName)
                        // The cache file must resolve strictly inside the cache directory; a
                        // segment such as ../x resolves to the parent directory and is rejected
                        // with IOException.
                        if (!internalFile.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) {
                            throw IOException("Invalid clipboard file name: $fileName")
                        }
                        // getUriForFile throws IllegalArgumentException when no file provider with
                        // this authority covers the cache file, which also rejects the promise.
                        val internalUri = FileProvider.getUriForFile(
                            reactApplicationContext,
                            "${reactApplicationContext.applicationContext.packageName}.ClipboardFileProvider",
                            internalFile,
                        )
                        var size = 0
                        val contentResolver = reactApplicationContext.contentResolver
                        val output = contentResolver.openOutputStream(internalUri)
                            ?: throw IOException("Unable to open output stream to $internalUri")
                        output.use { stream ->
                            val input = contentResolver.openInputStream(uri)
                                ?: throw IOException("Unable to open input stream from $uri")
                            input.use {
                                // size counts the bytes actually written: with the 8192-byte
                                // default buffer, a 10000-byte image reads 8192 bytes, then 1808,
                                // then -1, which ends the loop with size 10000.
                                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                                while (true) {
                                    val count = it.read(buffer)
                                    if (count == -1) break
                                    size += count
                                    stream.write(buffer, 0, count)
                                }
                            }
                        }

                        // The copied file's provider URI, byte count, name and MIME type are
                        // returned as one React value, and the break stops the loop at the first
                        // image.
                        val serializer = serializer<ClipboardImageFile>()
                        val encoder = ReactEncoder(serializer.descriptor, DefaultReactFactory)
                        encoder.encodeSerializableValue(
                            serializer,
                            ClipboardImageFile(
                                uri = internalUri,
                                size = size,
                                name = fileName,
                                mimeType = mimeType,
                            ),
                        )
                        image = encoder.reactValue.toNativeValue(DefaultReactFactory)

                        break
                    }
                }

                image
            }
    }

    private fun readClipboardContents(clipboardManager: ClipboardManager): ClipboardContentDescriptor {
        return clipboardManager
            .primaryClip
            ?.let { clipData ->
                if (clipData.itemCount <= 0) {
                    // An empty clip and an absent clip both map to EMPTY.
                    ClipboardContentDescriptor.EMPTY
                } else {
                    val mimeTypes = clipData.description
                    var hasText = false
                    // A URI-list MIME type in the description marks the clip as holding a URL
                    // before any item text is inspected.
                    var hasUrl = mimeTypes.hasMimeType(ClipDescription.MIMETYPE_TEXT_URILIST)
                    var hasImage = false

                    repeat(clipData.itemCount) { index ->
                        if (hasText && hasUrl && hasImage) return@repeat

                        // Items are tried until one has non-blank text; blank text leaves hasText
                        // false, so later items are still checked, each time also for a URL if
                        // none is known yet.
                        if (!hasText && clipData.getItemAt(index).text != null) {
                            val item = clipData.getItemAt(index)
                            val itemText = item.text.toString()
                            hasText = itemText.isNotBlank()
                            if (!hasUrl) {
                                hasUrl = try {
                                    // Plain text counts as a URL when it parses as one.
                                    URL(itemText)
                                    true
                                } catch (_: MalformedURLException) {
                                    false
                                }
                            }
                        }

                        // Image detection relies only on the description's MIME types, not on the
                        // item's content.
                        if (!hasImage && mimeTypes.hasMimeType("image/*")) {
                            hasImage = true
                        }
                    }

                    ClipboardContentDescriptor(
                        hasString = hasText,
                        hasUri = hasUrl,
                        hasImage = hasImage,
                    )
                }
            }
            ?: ClipboardContentDescriptor.EMPTY

    }

    @ReactMethod
    public fun checkContents(promise: Promise): Unit = resolveUsingClipboardManager(promise) { clipboardManager ->
        val clipContents = readClipboardContents(clipboardManager)
        // Produces the same encoded summary the change listener emits, but delivers it through the
        // promise.
        val serializer = serializer<ClipboardContentDescriptor>()
        val encoder = ReactEncoder(serializer.descriptor, DefaultReactFactory)
        encoder.encodeSerializableValue(serializer, clipContents)
        encoder.reactValue.toNativeValue(DefaultReactFactory)
    }

    /**
     * JavaScript looks up the module under this name.
     */
    override fun getName(): String = "PLClipboard"
}
