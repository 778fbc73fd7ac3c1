/*
 * Stand-in for the camera kit's CameraX source: the camera device is not rebuilt. Its preview runs
 * for one facing at a time; a recording runs until its handle is closed and then hands over a file
 * in the output directory holding what the camera filmed: the scene, a file that the host sets, or
 * nothing when no scene is set.
 */
package com.belrorix.camerakit.support.camerax

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.belrorix.camerakit.Processor
import com.belrorix.camerakit.Source
import java.io.Closeable
import java.io.File
import java.util.concurrent.Executor

class CameraXImageProcessorSource(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val executor: Executor,
    private val videoOutputDirectory: File,
) : Source {
    /** The facing the preview runs for, or null while it is stopped. */
    @Volatile
    var previewFacingFront: Boolean? = null
        private set

    override fun attach(processor: Processor): Closeable = Closeable { stopPreview() }

    /** Starts the preview for the facing and calls back once it runs. */
    fun startPreview(frontFacing: Boolean, onStarted: () -> Unit) {
        startPreview(frontFacing)
        onStarted()
    }

    /** Starts the preview for the facing. */
    fun startPreview(frontFacing: Boolean) {
        previewFacingFront = frontFacing
    }

    /** Stops the preview. */
    fun stopPreview() {
        previewFacingFront = null
    }

    /** Records until the handle is closed, then hands over the file on the executor. */
    fun startRecording(onVideoFile: (File) -> Unit): Closeable {
        val file = File.createTempFile("recording", ".mp4", videoOutputDirectory)
        return Closeable {
            scene?.copyTo(file, overwrite = true)
            executor.execute { onVideoFile(file) }
        }
    }

    companion object {
        /** What the camera films. */
        @JvmStatic
        @Volatile
        var scene: File? = null
    }
}
