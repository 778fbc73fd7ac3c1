package com.melritor.padlet.mediapicker

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns

import androidx.core.content.ContextCompat

import bolts.Task
import bolts.TaskCompletionSource

import com.facebook.react.bridge.ActivityEventListener
import com.melritor.padlet.foundation.promise.ReactDeallocatedError
import com.melritor.padlet.foundation.serialization.ReactInvalidValueError
import com.melritor.padlet.foundation.serialization.ReactUnknownError
import com.melritor.padlet.mediapicker.models.FileType
import com.melritor.padlet.mediapicker.models.MediaDimensions
import com.melritor.padlet.mediapicker.models.MediaPickerError
import com.melritor.padlet.mediapicker.models.MediaPickerMediaType
import com.melritor.padlet.mediapicker.models.MediaPickerResponse
import com.melritor.padlet.mediapicker.utils.FileUtils
import com.melritor.padlet.mediapicker.utils.ImageUtils
import com.melritor.padlet.mediapicker.utils.VideoUtils

/**
 * Class that implements media picking from camera or library.
 * It handles permission checks, copying of library photos and resizing.
 *
 * @property taskSource TaskCompletionSource which fulfils the task for the given session
 */
class MediaPickerSession(
    private val options: MediaPickerSessionOptions,
    private val sessionInfoProvider: MediaPickerSessionInfoProvider
) : ActivityEventListener {

    /**
     * Set only for camera sessions; holds the app-owned output file handed to the camera, so it
     * can be deleted on cancel and used as the result on success.
     */
    private var cameraCaptureUri: Uri? = null

    /**
     * One source per session; every outcome goes through it, and the try variants keep a second
     * outcome from throwing once the task is settled.
     */
    private val taskSource: TaskCompletionSource<MediaPickerResponse> = TaskCompletionSource<MediaPickerResponse>()

    /**
     * Starts media picking session.
     * It handles permission checks and task scheduling.
     *
     * @return Task with MediaPickerResponse for the current session
     */
    fun start(): Task<MediaPickerResponse> {
        configureTask()
        return taskSource.task
    }

    /**
     * Does nothing if the task is already settled, so calling start again on a finished session
     * never relaunches a picker.
     */
    private  fun configureTask() {
        // Return if the task was fulfilled
        taskSource.task.let {
            if (it.isFaulted || it.isCancelled || it.isCompleted) {
                return
            }
        }
        val reactContext = this.sessionInfoProvider.provideContext()
        val currentActivity = this.sessionInfoProvider.provideCurrentActivity()
        if (currentActivity == null) {
          fail(ReactDeallocatedError)
          return
        }

        // Validate camera availability and permissions
        if (options is MediaPickerSessionOptions.Camera) {
            if (!isCameraAvailable(reactContext)) {
                fail(MediaPickerError.cameraUnavailable)
                return
            }
            if (!isCameraPermissionGranted(reactContext, currentActivity)) {
                fail(MediaPickerError.permissionDenied)
                return
            }

            // Storage write is checked only up to Android 9 and only when saving is not turned
            // off; a null saveToPhotos counts as a request to save here, unlike the == true check
            // after capture.
            if (options.options.saveToPhotos != false &&
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                !isStorageWritePermissionGranted(currentActivity)
            ) {
                fail(MediaPickerError.permissionDenied)
                return
            }
        }

        val requestCode: Int
        val intent: Intent

        when (options) {
            // Initialize camera intent
            is MediaPickerSessionOptions.Camera -> {
                // Only PHOTO and VIDEO can be captured; any other media type throws rather than
                // failing the task, so the caller of start sees the exception directly.
                when (options.options.libraryOptions.mediaType) {
                    MediaPickerMediaType.PHOTO -> {
                        requestCode = REQUEST_CODE_CAPTURE_DEFAULT_MEDIA
                        intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        // Create an empty file and pass its URI to the camera activity
                        // as the output location.
                        val cameraCaptureFile = FileUtils.createFile(reactContext, FileType.jpeg)
                        if (cameraCaptureFile == null) {
                            fail(
                                MediaPickerError.other("Failed to create output file")
                            )
                            return
                        }
                        this.cameraCaptureUri = FileUtils.generateFileUri(cameraCaptureFile, reactContext)
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, this.cameraCaptureUri)
                    }
                    MediaPickerMediaType.VIDEO -> {
                        requestCode = REQUEST_CODE_CAPTURE_VIDEO
                        intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                        options.options.libraryOptions.videoOptions?.let { videoOptions ->
                           intent.putExtra(
                                MediaStore.EXTRA_VIDEO_QUALITY, videoOptions.videoQuality.rawValue)
                        }
                        // The limit is truncated to whole seconds, so 0.9 becomes 0 and, like a
                        // negative value, is not passed to the camera.
                        options.options.durationLimit?.toInt()?.let { durationLimit ->
                            if (durationLimit > 0) {
                                 intent.putExtra(
                                    MediaStore.EXTRA_DURATION_LIMIT, durationLimit)
                            }
                        }
                        // Create an empty video file as the output location
                        val cameraCaptureFile = FileUtils.createFile(reactContext, FileType.mp4)
                        if (cameraCaptureFile == null) {
                            fail(
                                MediaPickerError.other("Failed to create output file")
                            )
                            return
                        }
                        this.cameraCaptureUri = FileUtils.generateFileUri(cameraCaptureFile, reactContext)
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, this.cameraCaptureUri)
                    }
                    else -> {
                        throw ReactInvalidValueError(
                            options.options.libraryOptions.mediaType,
                            "Camera does not support media type ${options.options.libraryOptions.mediaType}")
                    }
                }
            }
            // Initialize media library intent
            is MediaPickerSessionOptions.Library -> {
                // Request codes follow media type so the result handler can tell camera output
                // from a picked document; every type not listed falls back to the GIF code.
                requestCode = when {
                    options.options.mediaType == MediaPickerMediaType.VIDEO -> {
                        REQUEST_CODE_PICK_VIDEO
                    }

                    options.options.mediaType == MediaPickerMediaType.PHOTO -> {
                        REQUEST_CODE_PICK_IMAGE
                    }
                    options.options.mediaType == MediaPickerMediaType.PHOTO_AND_VIDEO -> {
                        REQUEST_CODE_PICK_PHOTO_AND_VIDEO
                    }
                    else -> REQUEST_CODE_PICK_GIF
                }
                intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = when {
                    options.options.mediaType == MediaPickerMediaType.VIDEO -> {
                        "video/*"
                    }
                    options.options.mediaType == MediaPickerMediaType.PHOTO -> {
                        "image/*"
                    }
                    else -> "*/*"
                }

                if (options.options.mediaType == MediaPickerMediaType.PHOTO_AND_VIDEO) {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
                }

            }
        }

        // Checked before launching so a missing handler fails the task instead of leaving it
        // pending; the catch below covers a handler that disappears between the check and the
        // launch.
        if (intent.resolveActivity(reactContext.packageManager) == null) {
            fail(MediaPickerError.other("Activity error"))
            return
        }
        // Start camera activity or media library activity
        try {
            currentActivity.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            fail(MediaPickerError.other("Failed to open picker"))
        }
    }


    /**
     * Cancels the current session.
     * It fulfills the task in TaskCompletionSource and returns MediaPickerResponse.Cancel
     */
    fun cancel() {
        taskSource.trySetResult(MediaPickerResponse.Cancel)
    }

    /**
     * Fails the current session with the given exception.
     *
     * @param exception Exception the task fails with.
     */
    private fun fail(exception: Exception) {
        taskSource.trySetError(exception)
    }

    /**
     * Reports successful media selection.
     * It fulfills the task in TaskCompletionSource and returns MediaPickerResponse.Success
     * with selected media metadata.
     *
     * @param file Selected file
     * @param fileType Selected file type
     */
    private fun succeed(file: Uri, fileType: FileType) {
        val reactContext = this.sessionInfoProvider.provideContext()

        // Fetch the file's name from the content resolver
        val contentResolver = reactContext.contentResolver

        // The display name is required; a missing cursor, an empty cursor or a null name all fail
        // the session instead of returning a result without a filename.
        val fileName = try {
            contentResolver.query(file, null, null, null, null).use { cursor ->
                if (cursor == null) {
                    // Failed to obtain a cursor for the file.
                    fail(MediaPickerError.other("Failed to query resource cursor"))
                    return
                }
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // The result of moveToFirst is ignored, so an empty cursor reaches getString and
                // fails through the catch below.
                cursor.moveToFirst()
                cursor.getString(nameIndex)
            }
        } catch (e: Exception) {
            fail(e)
            return
        }
        if (fileName == null) {
            fail(MediaPickerError.other("Failed to query resource cursor"))
            return
        }

        // Prepare media metadata and respond
        val mediaLibraryOptions = options.mediaLibraryOptions
        // Files that are neither photo nor video report zero width and height.
        val dimensions = when (fileType.classification) {
            // Fetch media dimensions
            FileType.Classification.PHOTO -> ImageUtils.getImageDimensions(file, reactContext)
            FileType.Classification.VIDEO -> VideoUtils.getVideoDimensions(file, reactContext)
            else -> MediaDimensions.zero
        }
        val result = MediaPickerResponse.Success(
                base64 = if (mediaLibraryOptions.photoOptions?.includeBase64 == true) {
                    // Only do Base64 conversion on request
                    ImageUtils.getBase64String(file, reactContext)
                } else null,
                uri = file.toString(),
                width = dimensions.width,
                height = dimensions.height,
                fileSize = FileUtils.getFileSize(file, reactContext),
                mimeType = fileType.mimeType,
                fileName = fileName
        )
        taskSource.trySetResult(result)
    }

    /**
     * Called when a picker or camera activity exits.
     *
     * @param activity    Activity which called [onActivityResult]
     * @param requestCode Request code sent with the intent to this activity
     * @param resultCode  Result code returned after completion of this activity
     * @param data        Data intent returned from the activity (may be null)
     */
    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        // Ignore calls that are not related to this library
        if (!isValidActivityRequestCode(requestCode)) {
            return
        }

        // Prepare file URI based on the request code
        val reactContext = this.sessionInfoProvider.provideContext()
        // Any result other than OK, including the user backing out, deletes the prepared camera
        // file so no empty capture is left behind, then settles as Cancel.
        if (resultCode != Activity.RESULT_OK) {
            cameraCaptureUri?.let { FileUtils.deleteFile(it, reactContext) }
            // Cancelled
            taskSource.trySetResult(MediaPickerResponse.Cancel)
            return
        }
        val fileUri = when (requestCode) {
            REQUEST_CODE_CAPTURE_DEFAULT_MEDIA, REQUEST_CODE_CAPTURE_VIDEO -> {
                // Use the file created for the camera activity
                cameraCaptureUri ?: run {
                    fail(ReactUnknownError)
                    return
                }
            }
            REQUEST_CODE_PICK_IMAGE, REQUEST_CODE_PICK_VIDEO, REQUEST_CODE_PICK_GIF, REQUEST_CODE_PICK_PHOTO_AND_VIDEO -> {
                data?.data ?: run {
                    fail(MediaPickerError.other("No media URI returned from activity result"))
                    return
                }
            }
            else -> {
                fail(ReactInvalidValueError(
                    requestCode,
                    "Activity result with request code $requestCode is not supported")
                )
                return
            }
        }
        val fileType = FileType.inferFromUri(fileUri, reactContext)

        // Save media to the gallery if this is a captured photo/video and save was requested
        if (options is MediaPickerSessionOptions.Camera && options.options.saveToPhotos == true) {
             cameraCaptureUri?.let { cameraCaptureUri ->
                 FileUtils.saveToPublicDirectory(cameraCaptureUri, reactContext, fileType)
             }
         }
        onMediaObtained(fileUri, fileType)
    }

    override fun onNewIntent(intent: Intent?) {
        // Not used
    }

    @Throws(MediaPickerError::class)
    private fun processMediaUri(originalUri: Uri, fileType: FileType, context: Context): Uri {
        // Only photos are processed; video and other files are returned as given.
        return when (fileType.classification) {
            FileType.Classification.PHOTO -> {
                // Library photos are copied to app-specific storage; camera captures
                // are already stored in an app-owned file.
                val localUri = when (options) {
                    is MediaPickerSessionOptions.Camera -> originalUri
                    is MediaPickerSessionOptions.Library -> FileUtils.getAppSpecificStorageUri(originalUri, context, fileType) ?: throw MediaPickerError.other("Could not get app specific URI for $originalUri")
                }

                // Without photo options the original URI is returned, not the app-specific copy
                // made above.
                options.mediaLibraryOptions.photoOptions?.let { photoOptions ->
                    ImageUtils.resizeImageIfNeeded(localUri, context, photoOptions, fileType)
                } ?: originalUri

            }
            FileType.Classification.VIDEO -> {
                originalUri
            }
            FileType.Classification.OTHER -> {
                originalUri
            }
        }
    }

    private  fun onMediaObtained(fileUri: Uri, fileType: FileType) {
        val reactContext = this.sessionInfoProvider.provideContext()
        // Errors while copying or resizing fail the session rather than reaching the activity
        // result callback.
        val uri = try {
            this.processMediaUri(fileUri, fileType, reactContext)
        } catch (e: Exception) {
            fail(e)
            return
        }

        succeed(uri, fileType)
    }

    private companion object {
        /**
         * Checks whether the device has a camera
         */
        private fun isCameraAvailable(context: Context): Boolean {
            val packageManager = context.packageManager
            // Either a back camera or any camera is enough to allow capture.
            return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                    packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
        }

        /**
         * Checks if the app has the `CAMERA` permission.
         * The permission is only checked if the app declares it in its manifest;
         * otherwise this returns true.
         */
        fun isCameraPermissionGranted(
            context: Context,
            currentActivity: Activity
        ): Boolean {
            // If the app does not declare CAMERA in its manifest, the runtime check is skipped and
            // capture is allowed; a package lookup failure is also treated as granted.
            try {
                val packageManager = context.packageManager
                val packageInfo = packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
                val requestedPermissions = packageInfo.requestedPermissions
                if (requestedPermissions == null || !listOf(*requestedPermissions).contains(Manifest.permission.CAMERA)) {
                    return true
                }
                return ContextCompat.checkSelfPermission(
                    currentActivity,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            return true
        }

        fun isStorageWritePermissionGranted(currentActivity: Activity): Boolean {
            return ContextCompat.checkSelfPermission(currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)  == PackageManager.PERMISSION_GRANTED
        }

        // Activity listener request codes

        /**
         * Camera photo capture activity request code
         *
         */
        private const val REQUEST_CODE_CAPTURE_DEFAULT_MEDIA = 13001

        /**
         * Default photo library picker activity request code
         *
         */
        private const val REQUEST_CODE_PICK_IMAGE = 13002

        /**
         * Default video library picker activity request code
         *
         */
        private const val REQUEST_CODE_PICK_VIDEO = 13003

        /**
         * Default video camera capture activity request code
         *
         */
        private const val REQUEST_CODE_CAPTURE_VIDEO = 13004

        /**
         * Default photo + video library picker activity request code
         *
         */
         private const val REQUEST_CODE_PICK_PHOTO_AND_VIDEO = 13005

        /**
         * Library picker activity request code for any other media type
         *
         */
        private const val REQUEST_CODE_PICK_GIF = 13006

        /**
         * Validates the request code of an activity result.
         *
         * @param requestCode Request code to be validated
         * @return True if the request code is supported
         */
        fun isValidActivityRequestCode(requestCode: Int) = when (requestCode) {
            REQUEST_CODE_CAPTURE_DEFAULT_MEDIA,
            REQUEST_CODE_PICK_IMAGE,
            REQUEST_CODE_PICK_VIDEO,
            REQUEST_CODE_CAPTURE_VIDEO,
             REQUEST_CODE_PICK_PHOTO_AND_VIDEO,
            REQUEST_CODE_PICK_GIF -> true
            else -> false
        }
    }
}
