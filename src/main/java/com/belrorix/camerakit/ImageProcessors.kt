/*
 * Top-level helpers that wrap Android surfaces, textures and bitmaps as ImageProcessor inputs and
 * outputs, and that connect, process or render through an ImageProcessor. Each function checks its
 * arguments where needed and then hands every value, unchanged, to one internal call that does the
 * work. The factory functions and extensions don't share state, so they can be called in any
 * order. A caller typically builds an Input or Output here and then connects it to a processor.
 * processBitmap expects an input that is already connected, while toBitmap renders straight from
 * the processor.
 */
@file:JvmName("ImageProcessors")

package com.belrorix.camerakit

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView

import com.belrorix.camerakit.ImageProcessor.Input
import com.belrorix.camerakit.ImageProcessor.Output
import com.belrorix.camerakit.internal.Bitmaps
import com.belrorix.camerakit.internal.CloseCall
import com.belrorix.camerakit.internal.CloseOnce
import com.belrorix.camerakit.internal.DefaultSurfaceOutput
import com.belrorix.camerakit.internal.DefaultSurfaceTextureInput
import com.belrorix.camerakit.internal.DefaultSurfaceTextureOutput
import com.belrorix.camerakit.internal.SourceBitmap
import com.belrorix.camerakit.internal.TextureViewOutput

import java.io.Closeable
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

/**
 * Convenience method for connecting output to the provided [textureView] and returning a hook
 * that can later be used to disconnect the output.
 *
 * @param textureView [TextureView] that will be used to render the processed output
 * @param outputOptions Options for controlling the rendering behavior
 * @return [Closeable] that can later be used to disconnect the output
 */
fun ImageProcessor.connectOutput(
    textureView: TextureView,
    outputOptions: Set<Output.Option> = Collections.emptySet()
): Closeable =
    CloseOnce(TextureViewOutput(this, textureView, outputOptions), CloseCall("ImageProcessor#connectOutput", "close", false))

/**
 * Convenience method for creating [ImageProcessor.Output] from the provided [surface].
 *
 * @param surface [Surface] that will be used to render the processed output
 * @param purpose [Output.Purpose]
 * @param targetWidth target output width for video purpose, [Int.MIN_VALUE] to match input
 */
fun outputFrom(
    surface: Surface,
    purpose: Output.Purpose,
    targetWidth: Int
): Output = DefaultSurfaceOutput(surface, purpose, targetWidth)

/**
 * Convenience method for creating [ImageProcessor.Output] from the provided [surfaceTexture].
 *
 * @param surfaceTexture [SurfaceTexture] that will be used to render the processed output
 * @param purpose [Output.Purpose]
 * @param targetWidth optional target output width for video purpose, [Int.MIN_VALUE] to match input
 */
fun outputFrom(
    surfaceTexture: SurfaceTexture,
    purpose: Output.Purpose = Output.Purpose.PREVIEW,
    targetWidth: Int = Int.MIN_VALUE
): Output = DefaultSurfaceTextureOutput(surfaceTexture, purpose, targetWidth)

/**
 * Convenience method for creating [ImageProcessor.Input] from the provided [surfaceTexture].
 *
 * @param surfaceTexture [SurfaceTexture] that will be used to generate texture from the
 * processed input
 * @param width input frame width in pixels
 * @param height input frame height in pixels
 * @param rotationDegrees input frame rotation in degrees
 * @param mirrored should the processed input be horizontally mirrored
 * @param horizontalFieldOfView field of view of input in degrees
 * @param verticalFieldOfView field of view of input in degrees
 */
fun inputFrom(
    surfaceTexture: SurfaceTexture,
    width: Int,
    height: Int,
    rotationDegrees: Int,
    mirrored: Boolean,
    horizontalFieldOfView: Callable<Float>,
    verticalFieldOfView: Callable<Float>
): Input {
    // require throws IllegalArgumentException, and it builds the message only when the check
    // fails; a width of 0 gives "Expected width to be greater than 0 but got: 0".
    require(width > 0) { "Expected width to be greater than 0 but got: $width" }
    // Together with the width check, this means any frame with a zero or negative side is rejected
    // before anything reaches DefaultSurfaceTextureInput.
    require(height > 0) { "Expected height to be greater than 0 but got: $height" }
    // The only bound is the lower one: 0 passes, -90 is rejected, and values such as 270 or 450
    // pass unchanged.
    require(rotationDegrees >= 0) {
        "Expected rotationDegrees to be equal or greater than 0 but got: $rotationDegrees"
    }
    // The two field-of-view Callables are not invoked here; they are handed on as they are,
    // together with the checked dimensions.
    return DefaultSurfaceTextureInput(
        surfaceTexture,
        width,
        height,
        rotationDegrees,
        mirrored,
        horizontalFieldOfView,
        verticalFieldOfView
    )
}

/**
 * Convenience method for converting given [bitmap] to output [Bitmap] using given
 * [timeout] to wait for the conversion to happen.
 */
fun ImageProcessor.processBitmap(
    connectedInput: Input,
    bitmap: Bitmap,
    maxRetries: Int = 0,
    timeout: Long = 10,
    timeoutUnit: TimeUnit = TimeUnit.SECONDS,
    shouldProcessImmediately: Boolean = false,
    isExpectedToBeMirrored: Boolean = false,
    isAvailableImmediately: Boolean = true
): Bitmap = Bitmaps.process(
    this,
    connectedInput,
    shouldProcessImmediately,
    isExpectedToBeMirrored,
    isAvailableImmediately,
    maxRetries,
    timeout,
    timeoutUnit,
    SourceBitmap(bitmap)
)

/**
 * Convenience method for rendering the processed output of this [ImageProcessor] into a [Bitmap]
 * using particular [width], [height] and [rotationDegrees].
 *
 * @param width output frame width in pixels
 * @param height output frame height in pixels
 * @param rotationDegrees input frame rotation in degrees
 * @param purpose [Output.Purpose] of the output
 * @return the resulting [Bitmap]
 */
fun ImageProcessor.toBitmap(
    width: Int,
    height: Int,
    rotationDegrees: Int = Int.MIN_VALUE,
    purpose: Output.Purpose = Output.Purpose.SNAPSHOT
): Bitmap {
    // Only width and height are checked here; rotationDegrees, including its Int.MIN_VALUE
    // default, is passed through with no range check.
    require(width > 0) { "Expected width to be greater than 0 but got: $width" }
    // A height of -1 fails here with "Expected height to be greater than 0 but got: -1", before
    // any rendering starts.
    require(height > 0) { "Expected height to be greater than 0 but got: $height" }
    // processBitmap goes through Bitmaps.process instead, which takes a connected input.
    return Bitmaps.render(
        this,
        width,
        height,
        rotationDegrees,
        purpose
    )
}
