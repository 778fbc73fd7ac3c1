/*
 * Runs file uploads inside a foreground service, with start and cancel requests arriving as
 * intents from the companion helpers. Each start builds an UploadOperation, launches it in the
 * service scope and records its job in activeUploads under the upload id. Every state the
 * operation reports is broadcast within the app package and mirrored to notifications when
 * permitted. Terminal states drop the job and stop the service once no uploads remain. A partial
 * wake lock spans the service's lifetime from onCreate to onDestroy.
 */
package com.melritor.padlet.uploader

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.IBinder
import android.os.PowerManager
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.koin.core.component.KoinComponent
import java.util.concurrent.ConcurrentHashMap

internal class BackgroundUploadService: Service(), KoinComponent {
    
    /**
     * SupervisorJob keeps a failing upload job from cancelling the others in the same scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Entries are added from onStartCommand and removed from state callbacks, which may come from
     * other threads, hence the concurrent map.
     */
    private val activeUploads = ConcurrentHashMap<String, Job>()

    private var wakeLock: PowerManager.WakeLock? = null

    companion object {
        private const val ACTION_START = "com.melritor.padlet.START_UPLOAD" //launch new upload
        private const val ACTION_CANCEL = "com.melritor.padlet.CANCEL_UPLOAD" //stop upload

        private const val EXTRA_ID = "upload_id"
        private const val EXTRA_URI = "file_uri"
        private const val EXTRA_OPTIONS = "options"
        /**
         * Because this uses startForegroundService, handleStartUpload calls startForeground before
         * launching any work.
         */
        fun startUpload(context: Context, uploadId: String, fileUri: Uri, options: UploadOptions) {
            val intent = Intent(context, BackgroundUploadService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_ID, uploadId)
                putExtra(EXTRA_URI, fileUri.toString())
                putExtra(EXTRA_OPTIONS, options)
            }
            context.startForegroundService(intent)
        }

        /**
         * Cancelling an id that has no entry does nothing.
         */
        fun cancelUpload(context: Context, uploadId: String) {
            val intent = Intent(context, BackgroundUploadService::class.java).apply {
                action = ACTION_CANCEL
                putExtra(EXTRA_ID, uploadId)
            }
            context.startService(intent)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        acquireWakeLock()
    }
    /**
     * Null or unknown actions are ignored, and START_NOT_STICKY stops the system from recreating
     * the service after it is killed, so lost uploads are not resumed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> handleStartUpload(intent)
            ACTION_CANCEL -> cancelUpload(intent)
        }
        return START_NOT_STICKY
    }

    /**
     * Cancelling the scope stops every running upload job before the map is cleared and the wake
     * lock is released.
     */
    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
        activeUploads.clear()
        releaseWakeLock()
    }

    private fun handleStartUpload(intent: Intent) {

        // If any of the three extras is missing, the request is dropped silently.
        val uploadId = intent.getStringExtra(EXTRA_ID) ?: return
        val fileUriString = intent.getStringExtra(EXTRA_URI) ?: return
        val options = intent.getParcelableExtra<UploadOptions>(EXTRA_OPTIONS) ?: return

        val fileUri = Uri.parse(fileUriString)

        val fileName = options.fileName ?: fileUri.lastPathSegment ?: "unknown"
        val startNotification = notifier.createStartNotification(uploadId, fileName)
        
        // The notifier returns a pair of notification id and notification. Both are passed along
        // with the data-sync foreground type.
        startForeground(startNotification.first, startNotification.second, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)

        val operation = UploadOperation(
            uploadId = uploadId,
            fileUri = fileUri,
            options = options,
            contentResolver = contentResolver,
            httpClient = okHttpClient,
            context = this,
        )

        // Each reported state is forwarded with its upload id, and that drives the broadcasts, the
        // notifications and the service shutdown.
        operation.setStateListener(object: UploadStateManager.StateListener {
            override fun onStateChanged(state: UploadState) {
                forwardUploadState(uploadId, state)
            }
        })

        val uploadJob = scope.launch {
            operation.start()
        }

        activeUploads[uploadId] = uploadJob
    }

    /**
     * The entry is removed before the job is cancelled, so a later Cancelled state finds nothing
     * left to remove.
     */
    private fun cancelUpload(intent: Intent) {
        val uploadId = intent.getStringExtra(EXTRA_ID) ?: return
        val job = activeUploads.remove(uploadId)
        job?.cancel()
    }

    /**
     * IMPORTANCE_LOW keeps progress updates from making a sound. Creating an existing channel
     * again only updates it, so repeating this in every onCreate is harmless.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            "padlet_upload_channel",
            "Upload Progress",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Shows upload progress"
            setShowBadge(false)
        }

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * The lock is not reference-counted, so a single release frees it. The timeout of 10 × 60 ×
     * 1000 = 600,000 ms releases it automatically if the service lives longer than that.
     */
    private fun acquireWakeLock() {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "PadletUploader::BackgroundUploadWakeLock"
        ).apply {
            setReferenceCounted(false)
            acquire(10 * 60 * 1000L)
        }

    }

    /**
     * isHeld becomes false once the ten-minute timeout has passed.
     */
    private fun releaseWakeLock() {
        wakeLock?.let {
            if (it.isHeld) it.release()
        }
        wakeLock = null
    }

    /**
     * setPackage limits the broadcast to this app, and the state travels as a bundle.
     */
    private fun forwardUploadState(uploadId: String, state: UploadState) {

        val intent = Intent("com.melritor.padlet.UPLOAD_STATE_CHANGE").apply {
            setPackage(packageName)
            putExtra("upload_id", uploadId)
            putExtra("state", bundleOf(*state.toMap().toList().toTypedArray()))
        }
        sendBroadcast(intent)

        // Without the notification permission, broadcasts and cleanup still run and only the
        // notifications are skipped.
        val canNotify = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        
        when(state) {
            is UploadState.InProgress -> {
                if (canNotify) {
                    // Example: 512 of 2048 bytes gives 0.25 × 100 = 25. The result is clamped to
                    // 0–100, and it is 0 when totalBytes is zero or negative.
                    val progress = if (state.totalBytes > 0) {
                        ((state.uploadedBytes.toFloat() / state.totalBytes) * 100).toInt().coerceIn(0, 100)
                    } else {
                        0
                    }
                    notifier.updateProgress(uploadId, progress, state.uploadedBytes, state.totalBytes)
                }
            }
            is UploadState.Finished -> {
                if (canNotify) notifier.showFinished(uploadId, state.targetUri.toString())
                activeUploads.remove(uploadId)
                stopIfIdle()
            }
            is UploadState.Failed -> {
                if (canNotify) notifier.showError(uploadId, 1, state.error.message)
                activeUploads.remove(uploadId)
                stopIfIdle()
            }
            is UploadState.Canceled -> {
                activeUploads.remove(uploadId)
                // A cancelled upload removes its notification. Finished and error states use the
                // default STOP_FOREGROUND_DETACH, so their final notification stays visible.
                stopIfIdle(notificationBehavior = STOP_FOREGROUND_REMOVE)
            }
            else -> {}
        }
    }

    /**
     * The service stops only when no uploads remain, so one upload finishing does not end the
     * others.
     */
    private fun stopIfIdle(notificationBehavior: Int = STOP_FOREGROUND_DETACH) {
        if (activeUploads.isEmpty()) {
            stopForeground(notificationBehavior)
            stopSelf()
        }
    }

    /**
     * These are resolved from Koin on first use, which is the first start request for the client
     * and the first notification for the notifier.
     */
    private val okHttpClient: OkHttpClient by lazy {
        getKoin().get<OkHttpClient>()
    }

    private val notifier: Notifier by lazy {
        getKoin().get<Notifier>()
    }
}
