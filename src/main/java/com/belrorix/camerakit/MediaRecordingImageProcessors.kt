/*
 * Connects an ImageProcessor's output to a video file after rejecting non-positive dimensions, and
 * returns the Closeable from VideoRecorder.record.
 */
@file:JvmName("MediaRecordingImageProcessors")

package com.belrorix.camerakit

import com.belrorix.camerakit.support.media.recording.internal.VideoRecorder

import java.io.Closeable
import java.io.File

/**
 * Convenience method for connecting output to the provided video [file] and returning
 * a hook that can later be used to disconnect the output.
 *
 * @param file [File] that will be used to store the processed output
 * @param width width of the video being processed
 * @param height height of the video being processed
 * @param isAudioEnabled should processor capture microphone
 * @return [Closeable] that can later be used to disconnect the output
 */
fun ImageProcessor.connectOutput(
    file: File,
    width: Int,
    height: Int,
    isAudioEnabled: Boolean
): Closeable {
    // Width and height must each be at least 1; with 0×720, this check fails first and VideoRecorder.record is
    // never called.
    require(width > 0) { "Expected width to be greater than 0 but got: $width" }
    require(height > 0) { "Expected height to be greater than 0 but got: $height" }
    return VideoRecorder.record(
        this,
        file,
        width,
        height,
        isAudioEnabled
    )
}
