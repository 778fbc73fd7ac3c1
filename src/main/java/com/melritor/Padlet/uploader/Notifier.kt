/*
 * The background uploads' notifications, on the service's "padlet_upload_channel": one per
 * upload, started, then updated with progress, then replaced by the finished or failed one.
 */
package com.melritor.padlet.uploader

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat

/**
 * Every notification for an upload is posted under one ID derived from its uploadId, so each call
 * replaces whatever that upload showed before.
 */
class Notifier(private val context: Context) {
    private val manager = context.getSystemService(NotificationManager::class.java)

    /**
     * The notification is returned with its ID rather than posted, so the caller decides how to
     * show it. The bar starts indeterminate, and ongoing keeps it from being swiped away.
     */
    fun createStartNotification(uploadId: String, fileName: String): Pair<Int, Notification> =
        notificationId(uploadId) to builder("Uploading $fileName").setOngoing(true).setProgress(100, 0, true).build()

    /**
     * progress is a percentage on a 0–100 bar; the byte counts appear only as text.
     */
    fun updateProgress(uploadId: String, progress: Int, bytesSent: Long, totalBytes: Long) =
        notify(uploadId, builder("Uploading").setContentText("$bytesSent of $totalBytes bytes")
            .setOngoing(true).setProgress(100, progress, false))

    /**
     * Not ongoing, so the user can dismiss it; a null url leaves no content text.
     */
    fun showFinished(uploadId: String, url: String?) = notify(uploadId, builder("Upload finished").setContentText(url))

    fun showError(uploadId: String, attempt: Int, message: String?) =
        notify(uploadId, builder("Upload failed").setContentText(message).setSubText("Attempt $attempt"))

    /**
     * setOnlyAlertOnce stops repeated updates under the same ID from sounding or vibrating again
     * after the first.
     */
    private fun builder(title: String) = NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.stat_sys_upload)
        .setContentTitle(title)
        .setOnlyAlertOnce(true)

    private fun notify(uploadId: String, builder: NotificationCompat.Builder) =
        manager.notify(notificationId(uploadId), builder.build())

    /**
     * The same uploadId gives the same ID on every call, which lets each update replace the last.
     */
    private fun notificationId(uploadId: String) = uploadId.hashCode()

    private companion object {
        const val CHANNEL_ID = "padlet_upload_channel"
    }
}
