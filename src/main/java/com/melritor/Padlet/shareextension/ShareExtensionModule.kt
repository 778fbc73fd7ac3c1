/*
 * Exposes a native module named ShareExtension to the JavaScript side that reads items shared into
 * the current activity from its launch intent and can finish that activity. getData turns the
 * intent into a list of strings, tags each one with the intent's MIME type and resolves with a
 * payload; close ends the activity.
 */
package com.melritor.padlet.shareextension

import android.content.Intent
import android.net.Uri
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ShareExtensionModule : Module() {

  override fun definition() = ModuleDefinition {
    Name("ShareExtension")

    Function("close") {
      appContext.currentActivity?.finish()
    }

    AsyncFunction("getData") { promise: Promise ->
      val activity = appContext.currentActivity
      val intent = activity?.intent
      // An empty MIME type counts as missing, so the call rejects just as it does when there is no
      // activity or intent.
      val type = intent?.type?.takeIf { it.isNotEmpty() }
      if (intent == null || type == null) {
        promise.reject(FailedToGetDataException())
        return@AsyncFunction
      }

      val files = intent.toPayloadItems().map {
        ShareExtensionFile(type, it)
      }
      promise.resolve(ShareExtensionPayload(files = files))
    }
  }

  private fun Intent.toPayloadItems(): List<String> = when (action) {
    // Text in EXTRA_TEXT wins over a stream, and either way at most one item results.
    Intent.ACTION_SEND -> listOfNotNull(toTextString() ?: toUriString())
    Intent.ACTION_SEND_MULTIPLE -> toUriList()
    else -> emptyList()
  }

  private fun Intent.toTextString(): String? = getStringExtra(Intent.EXTRA_TEXT)

  private fun Intent.toUriString(): String? {
    val uri = getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
    return uri?.toRealPathUrlString()
  }

  private fun Intent.toUriList(): List<String> {
    val uris = getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
    // URIs whose path cannot be resolved are dropped, so the list may be shorter than the shared
    // set.
    return uris?.mapNotNull { it.toRealPathUrlString() } ?: emptyList()
  }

  private fun Uri.toRealPathUrlString(): String? {
    val context = appContext.reactContext ?: return null
    val path = RealPathUtil.getRealPathFromURI(context, this) ?: return null
    return "file://$path"
  }
}
