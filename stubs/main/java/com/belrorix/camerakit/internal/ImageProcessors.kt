/*
 * Stand-in for the camera kit's image plumbing (its `internal` classes are not in this
 * repository, and its renderer is not rebuilt): inputs and outputs over Android surfaces, a
 * texture view's output that is attached while its surface exists, a handle that closes once
 * (named by its CloseCall), and bitmaps that come back as they went in, or blank, since nothing is
 * rendered.
 */
package com.belrorix.camerakit.internal

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import com.belrorix.camerakit.ImageProcessor
import com.belrorix.camerakit.ImageProcessor.Input
import com.belrorix.camerakit.ImageProcessor.Output
import com.belrorix.camerakit.common.Consumer
import java.io.Closeable
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** An output frame; nothing is rendered into it. */
private object NoFrame : Output.OutputFrame {
    override val timestamp = 0L

    override fun recycle() = Unit
}

class DefaultSurfaceOutput(private val surface: Surface, override val purpose: Output.Purpose, val targetWidth: Int) :
    Output.SurfaceOutput(surface, purpose) {
    override fun getSurface() = surface

    override val frame: Output.OutputFrame = NoFrame

    override val rotation = 0
}

class DefaultSurfaceTextureOutput(private val texture: SurfaceTexture, override val purpose: Output.Purpose, val targetWidth: Int) :
    Output.SurfaceTextureOutput(texture, purpose) {
    override fun getSurfaceTexture() = texture

    override val frame: Output.OutputFrame = NoFrame

    override val rotation = 0
}

class DefaultSurfaceTextureInput(
    texture: SurfaceTexture,
    override val width: Int,
    override val height: Int,
    rotationDegrees: Int,
    override val isMirrored: Boolean,
    val horizontalFieldOfView: Callable<Float>,
    val verticalFieldOfView: Callable<Float>,
) : Input.SurfaceTextureInput(texture) {
    private var degrees = rotationDegrees

    override val rotation get() = degrees

    override fun setRotation(rotation: Int) {
        degrees = rotation
    }

    /** No camera fills the texture here, so there is no frame to read or push. */
    override fun readFrame(): Input.Frame? = null

    override fun subscribe(consumer: Consumer<Input.Frame>) = Closeable { }
}

/** Names the call that closes a handle. */
class CloseCall(val owner: String, val method: String, val strict: Boolean)

/** Closes the handle it wraps once, however often it is closed. */
class CloseOnce(private val handle: Closeable, val call: CloseCall) : Closeable {
    private val closed = AtomicBoolean()

    override fun close() {
        if (closed.compareAndSet(false, true)) handle.close()
    }
}

/** The texture view's output, attached to the processor while the view's surface exists. */
class TextureViewOutput(
    private val processor: ImageProcessor,
    private val textureView: TextureView,
    private val options: Set<Output.Option>,
) : Closeable, TextureView.SurfaceTextureListener {
    private var attached: Closeable? = null

    init {
        textureView.surfaceTextureListener = this
        textureView.surfaceTexture?.let { attach(it) }
    }

    private fun attach(texture: SurfaceTexture) {
        attached?.close()
        attached = processor.attachOutputWithOptions(DefaultSurfaceTextureOutput(texture, Output.Purpose.PREVIEW, Int.MIN_VALUE), options)
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) = attach(surface)

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        attached?.close()
        attached = null
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit

    override fun close() {
        if (textureView.surfaceTextureListener === this) textureView.surfaceTextureListener = null
        attached?.close()
        attached = null
    }
}

class SourceBitmap(val bitmap: Bitmap)

object Bitmaps {
    /** The processor's output as a bitmap: blank, since nothing is rendered. */
    fun render(processor: ImageProcessor, width: Int, height: Int, rotationDegrees: Int, purpose: Output.Purpose): Bitmap =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    /** The bitmap as processed: unchanged, since no lens is rendered. */
    fun process(
        processor: ImageProcessor,
        connectedInput: Input,
        shouldProcessImmediately: Boolean,
        isExpectedToBeMirrored: Boolean,
        isAvailableImmediately: Boolean,
        maxRetries: Int,
        timeout: Long,
        timeoutUnit: TimeUnit,
        source: SourceBitmap,
    ): Bitmap = source.bitmap.copy(Bitmap.Config.ARGB_8888, false)
}
