/*
 * Exposes string storage in named SharedPreferences files, defaulting to "app_preferences", to
 * JavaScript as the Expo module "Preferences". Reads go straight to a cached SharedPreferences,
 * while setString and deleteValue queue changes on one cached editor per file that reach storage
 * only through "finalize". Until "finalize" runs for that file, getString still returns the
 * earlier value.
 */
package com.melritor.padlet.preferences

import android.content.Context
import android.content.SharedPreferences
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class PreferencesModule : Module() {
    private val cachedSharedPreferences: MutableMap<String, SharedPreferences> = mutableMapOf()

    // Editors are kept per preferences file until "finalize" applies and drops them.
    private val cachedEditors: MutableMap<String, SharedPreferences.Editor> = mutableMapOf()

    private fun getSharedPreferences(suiteName: String?): SharedPreferences? {
        val name = suiteName ?: "app_preferences"
        return cachedSharedPreferences[name] ?: run {
            // When the React context is null, nothing is cached and null is returned, so the next
            // call tries again.
            val prefs = appContext.reactContext?.getSharedPreferences(name, Context.MODE_PRIVATE)
            if (prefs != null) {
                cachedSharedPreferences[name] = prefs
                prefs
            } else null
        }
    }

    private fun getEditor(suiteName: String?): SharedPreferences.Editor? {
        val name = suiteName ?: "app_preferences"
        // Reusing the cached editor lets several puts and removes batch into a single apply.
        return cachedEditors[name] ?: run {
            val editor = getSharedPreferences(name)?.edit()
            if (editor != null) {
                cachedEditors[name] = editor
                editor
            } else null
        }
    }

    override fun definition() = ModuleDefinition {
        Name("Preferences")

        Function("setString") { suiteName: String?, key: String, value: String ->
            getEditor(suiteName)?.putString(key, value)
        }

        Function("getString") { suiteName: String?, key: String ->
            getSharedPreferences(suiteName)?.getString(key, null)
        }

        Function("deleteValue") { suiteName: String?, key: String ->
            getEditor(suiteName)?.remove(key)
        }

        Function("finalize") { suiteName: String? ->
            val name = suiteName ?: "app_preferences"
            getEditor(name)?.apply()
            // Dropping the applied editor makes the next write for this file start a fresh one.
            cachedEditors.remove(name)
        }
    }
}
