/*
 * Exposes an Expo module named "Linking" whose async openURL opens the given URL through an
 * ACTION_VIEW intent. It rejects the promise with code "ActivityNotFound" when the system has no
 * activity to handle the intent, and otherwise resolves it with null.
 */
package com.melritor.padlet.linking

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class LinkingModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("Linking")

        AsyncFunction("openURL") { url: String, promise: Promise ->
            val generalIntent = Intent(Intent.ACTION_VIEW)
            generalIntent.addCategory(Intent.CATEGORY_BROWSABLE)
            // This generic browsable http intent is used only as the selector, so it decides which
            // apps may handle the view.
            generalIntent.data = Uri.fromParts("http", "", null)

            val browserIntent = Intent(Intent.ACTION_VIEW)
            browserIntent.addCategory(Intent.CATEGORY_BROWSABLE)
            browserIntent.data = Uri.parse(url)
            // With a selector set, the system resolves the activity as for a plain http link while
            // the delivered intent still carries the caller's URL, so the chosen activity is a
            // browser even for URLs some other app claims.
            browserIntent.selector = generalIntent

            try {
                // When there is no current activity nothing is started, and the promise still
                // resolves with null.
                appContext.currentActivity?.startActivity(browserIntent)
            } catch (e: ActivityNotFoundException) {
                promise.reject(CodedException("ActivityNotFound", e.message, e))
                return@AsyncFunction
            }

            promise.resolve(null)
        }
    }
}
