/*
 * Holds fixed ComponentName values that pair an application package name with its MainActivity
 * class name.
 */
package com.melritor.padlet.widgethelper.widget.util

import android.content.ComponentName

object Constants {

    val MainActivityComponentName =
        ComponentName("com.melritor.Padlet", "com.melritor.Padlet.MainActivity")

    /**
     * The class name stays the same, and only the package gains the debug suffix.
     */
    private val DebugMainActivityComponentName =
        ComponentName("com.melritor.Padlet.debug", "com.melritor.Padlet.MainActivity")
}
