/*
 * Supplies an Android Context on demand, for handlers needing a content resolver.
 */
package com.melritor.padlet.uploader.request

import android.content.Context

fun interface ContextProvider {
  fun provideContext(): Context
}
