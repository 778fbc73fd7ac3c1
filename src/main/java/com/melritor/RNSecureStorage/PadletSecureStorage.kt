/*
 * Exposes an OAuth token store to React Native JavaScript, backed by SecurePrefs under the single
 * key "token". Each call answers through a Promise. Setting or clearing the token also launches an
 * update of every PadletFavoritesAppWidget instance on a new main-thread coroutine. That update
 * starts after the promise has already settled, and nothing waits for it.
 */
package com.melritor.RNSecureStorage

import androidx.glance.appwidget.updateAll

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.melritor.Padlet.widget.PadletFavoritesAppWidget
import com.melritor.padlet.securestore.SecurePrefs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PadletSecureStorage(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    private val mSecurePrefs = SecurePrefs(reactApplicationContext)

    companion object {
        private const val REACT_CLASS = "RNSecureStorage"
        private const val KEY_OAUTH_TOKEN = "token"
    }

    @ReactMethod
    fun setToken(token: String, promise: Promise) {
        setItem(KEY_OAUTH_TOKEN, token, promise)
        // The widget update starts even when the store call rejected, because setItem catches its
        // own failure.
        CoroutineScope(Dispatchers.Main).launch {
            val glanceAppWidget = PadletFavoritesAppWidget()
            glanceAppWidget.updateAll(reactApplicationContext)
        }
    }

    @ReactMethod
    fun getToken(promise: Promise) {
        getItem(KEY_OAUTH_TOKEN, promise)
    }

    @ReactMethod
    fun clearToken(promise: Promise) {
        deleteItem(KEY_OAUTH_TOKEN, promise)
        CoroutineScope(Dispatchers.Main).launch {
            val glanceAppWidget = PadletFavoritesAppWidget()
            glanceAppWidget.updateAll(reactApplicationContext)
        }
    }

    /**
     * Resolves with the value just stored; any exception from SecurePrefs is printed and passed to
     * JavaScript as a rejection.
     */
    private fun setItem(key: String, value: String, promise: Promise) {
        try {
            mSecurePrefs.setItem(key, value)
            promise.resolve(value)
        } catch (e: Exception) {
            e.printStackTrace()
            promise.reject(e)
        }
    }

    private fun getItem(key: String, promise: Promise) {
        try {
            promise.resolve(mSecurePrefs.getItem(key))
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    /**
     * With no try/catch here, an exception from clearItem leaves clearToken before the promise is
     * resolved or the widget update launched.
     */
    private fun deleteItem(key: String, promise: Promise) {
        mSecurePrefs.clearItem(key)
        promise.resolve(null)
    }

    /**
     * JavaScript finds this module by this name.
     */
    override fun getName(): String {
        return REACT_CLASS
    }
}
