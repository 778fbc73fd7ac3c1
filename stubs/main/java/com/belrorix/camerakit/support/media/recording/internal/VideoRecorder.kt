/*
 * Stand-in for the camera kit's video recorder (an `internal` class not in this repository; its
 * encoder renders frames and is not rebuilt): a recording attaches a recording output of the given
 * width to the processor and creates its file, which stays empty since nothing is rendered;
 * closing it detaches the output.
 */
package com.belrorix.camerakit.support.media.recording.internal

import android.graphics.SurfaceTexture
import com.belrorix.camerakit.ImageProcessor
import com.belrorix.camerakit.internal.DefaultSurfaceTextureOutput
import java.io.Closeable
import java.io.File

object VideoRecorder {
    fun record(processor: ImageProcessor, file: File, width: Int, height: Int, isAudioEnabled: Boolean): Closeable {
        file.createNewFile()
        val texture = SurfaceTexture(false).apply { setDefaultBufferSize(width, height) }
        val attached = processor.attachOutput(DefaultSurfaceTextureOutput(texture, ImageProcessor.Output.Purpose.RECORDING, width))
        return Closeable {
            attached.close()
            texture.release()
        }
    }
}
