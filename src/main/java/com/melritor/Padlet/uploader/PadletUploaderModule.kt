/*
 * Exposes two upload paths to JS, and both report progress through the single onUploadStateChange
 * event. The startUpload path hands the work to BackgroundUploadService. Its state comes back as
 * app-internal broadcasts, caught by a receiver that is registered on first use. The
 * startUploadingFile path runs an UploadOperation inside the module's own coroutine scope and
 * keeps its Job by uploadId so it can be cancelled. State from that path reaches JS through
 * StateListener. OnDestroy unregisters the receiver, cancels every running upload coroutine and
 * empties the Job table.
 */
package com.melritor.padlet.uploader

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.core.content.ContextCompat
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

class PadletUploaderModule : Module() {

  /** 业务广播接收器，转发上传状态到 JS */
  private var receiver: BroadcastReceiver? = null
  private var receiverContext: Context? = null
  /** 标记 Receiver 是否已注册 */
  private var receiverRegistered = false
  /** 直传上传操作控制表（uploadId -> Job） */
  private val uploadOperations = mutableMapOf<String, Job>()

  /** 延迟初始化 HTTP 客户端。 */
  private val httpClient by lazy {
    createHttpClient()
  }

  /** 直传上传协程作用域，关联模块生命周期 */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  private fun createHttpClient(): OkHttpClient {
    return OkHttpClient()
  }

  override fun definition() =
    ModuleDefinition {
      Name("PadletUploader")

      Events("onUploadStateChange")

      // 模块销毁时停止接收广播并取消协程，防止内存泄漏
      OnDestroy {
        if (receiverRegistered) {
          stopReceiver()
        }
        // Once cancelled, the scope cannot run new work, so any startUploadingFile after this
        // point launches a Job that is already cancelled.
        scope.cancel()
        uploadOperations.clear()
      }

      Function("startUpload") { source: Uri, options: UploadOptions ->
        // 确保 Receiver 已就绪
        if (!receiverRegistered) {
          // If the React context is missing, startReceiver returns without setting the flag, so
          // the next startUpload tries to register again.
          startReceiver()
        }

        val uploadId = options.uploadId
        val context = requireNotNull(appContext.reactContext)
        // The returned map carries only the caller's own uploadId, and all progress for this path
        // arrives later through the broadcast receiver.
        BackgroundUploadService.startUpload(context, uploadId, source, options)
        return@Function mapOf("uploadId" to uploadId)
      }

      // 直传上传：在模块协程作用域中执行上传
      Function("startUploadingFile") { fileUri: Uri, sourceUri: Uri, options: UploadOptions ->
        val uploadId = options.uploadId
        val context = requireNotNull(appContext.reactContext)

        val operation = UploadOperation(
          uploadId = uploadId,
          fileUri = fileUri,
          options = options,
          contentResolver = context.contentResolver,
          httpClient = httpClient,
          context = context,
        )
        // 注册状态监听器：状态变化时转发到 JS
        operation.setStateListener(StateListener(this@PadletUploaderModule))
        // 在协程中异步执行上传
        uploadOperations[operation.uploadId] = scope.launch {
          operation.start()
        }
        return@Function mapOf("uploadId" to operation.uploadId)
      }

      // 取消后台上传：通过 Service 控制后台上传生命周期
      Function("cancelUpload") { uploadId: String ->
        val context = requireNotNull(appContext.reactContext)
        BackgroundUploadService.cancelUpload(context, uploadId)
      }

      // 取消直传上传
      Function("cancelUploadingFile") { uploadId: String ->
        uploadOperations.remove(uploadId)?.cancel()
      }
    }

  /**
   * 启动业务广播接收器。
   *
   * 由 JS 侧首次调用 [startUpload] 触发；React Context 不可用时跳过。
   */
  private fun startReceiver() {
    val ctx = appContext.reactContext ?: return

    receiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == "com.melritor.padlet.UPLOAD_STATE_CHANGE") {
          // Broadcasts that carry no "state" bundle are dropped and never reach JS.
          val state = intent.getBundleExtra("state")
            ?: return
          this@PadletUploaderModule.sendEvent("onUploadStateChange", state)
        }
      }
    }

    val filter = IntentFilter("com.melritor.padlet.UPLOAD_STATE_CHANGE")
    // 仅接收应用内部发出的广播
    ContextCompat.registerReceiver(ctx, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    receiverContext = ctx
    receiverRegistered = true
  }

  /** 停止业务广播接收器，解注册 Receiver，防止内存泄露 */
  private fun stopReceiver() {
    // Unregistering goes through the context the receiver was registered on.
    receiver?.let { r ->
      receiverContext?.unregisterReceiver(r)
    }
    receiver = null
    receiverContext = null
    receiverRegistered = false
  }

  /** 上传状态监听器，状态变化时转发到 JS */
  private inner class StateListener(private val module: PadletUploaderModule) :
    UploadStateManager.StateListener {
    override fun onStateChanged(state: UploadState) {
      // This path turns the UploadState into a map with toMap, while the broadcast path forwards
      // the Bundle as it arrives.
      module.sendEvent("onUploadStateChange", state.toMap())
    }
  }
}
