/*
 * Starts MainActivity only when the application has not registered that class. It then always
 * finishes itself, so it never remains on the back stack.
 */
package com.melritor.Padlet

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class LaunchActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val application = application as MainApplication

        if (!application.hasActivityClass(MainActivity::class.java)) {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
        }

        finish()
    }
}
