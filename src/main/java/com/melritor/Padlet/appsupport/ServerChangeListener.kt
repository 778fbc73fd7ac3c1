/*
 * Callback run synchronously with the new Server after each setServer change.
 */
package com.melritor.padlet.appsupport

fun interface ServerChangeListener {
  fun onServerChanged(server: Server)
}
