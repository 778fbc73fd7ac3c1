@file:JvmName("ImageProcessorsKt")

package com.belrorix.camerakit

import android.graphics.SurfaceTexture

import java.util.concurrent.Callable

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
fun ImageProcessor.Input.Companion.invoke(
    surfaceTexture: SurfaceTexture,
    width: Int,
    height: Int,
    rotationDegrees: Int,
    mirrored: Boolean,
    horizontalFieldOfView: Callable<Float>,
    verticalFieldOfView: Callable<Float>
): ImageProcessor.Input = inputFrom(
    surfaceTexture,
    width,
    height,
    rotationDegrees,
    mirrored,
    horizontalFieldOfView,
    verticalFieldOfView
)
