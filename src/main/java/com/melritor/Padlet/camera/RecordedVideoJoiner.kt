/*
 * Joins recorded segment files into one new MP4 in the cache directory by copying their compressed
 * samples through a MediaMuxer. join checks the inputs and may return a lone segment unchanged.
 * Otherwise it adds muxer tracks from the first segment's formats, then calls processFile on each
 * segment in order. A shared TimestampTracker shifts each segment to follow the last written
 * timestamps, while an optional duration limit and cancellation signal can stop the copy early.
 */
package com.melritor.padlet.camera

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.CancellationSignal
import expo.modules.core.utilities.FileUtilities
import java.io.File
import java.nio.ByteBuffer
import kotlin.time.Duration

object RecordedVideoJoiner {
  /**
   * Throws InvalidRecordingFile for an empty list or any missing or empty file; with delete true,
   * inputs are removed only after a successful join.
   */
  fun join(
    context: Context,
    inputSegments: List<RecordedVideo.FileSegment>,
    outputFormat: Int = MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4,
    delete: Boolean = false,
    maxDuration: Duration? = null,
    listener: JoinListener? = null,
    signal: CancellationSignal? = null
  ): File {
    if (inputSegments.isEmpty()) throw CameraSessionException.InvalidRecordingFile

    inputSegments.forEach { segment ->
      if (!segment.file.exists() || segment.file.length() == 0L) {
        throw CameraSessionException.InvalidRecordingFile
      }
    }

    val firstSegment = inputSegments.first()

    // A single segment that already fits the limit is returned as is
    if (inputSegments.size == 1) {
      if (maxDuration == null) {
        return firstSegment.file
      }

      // A segment with unknown duration counts as unbounded, so under a limit it is always copied
      // and cut.
      val recordedDuration = firstSegment.duration ?: Duration.INFINITE
      if (recordedDuration < maxDuration) {
        return firstSegment.file
      }
    }

    val maxDurationUs = maxDuration?.inWholeMicroseconds

    val outputFilePath = FileUtilities.generateOutputPath(context.cacheDir, "PadletCamera", "mp4")
    val outputFile = File(outputFilePath)

    val muxer = MediaMuxer(outputFilePath, outputFormat)

    // Progress is sample bytes written over this total, e.g. 3 MB of 12 MB gives 0.25.
    val totalSize = inputSegments.sumOf { it.file.length() }
    var processedBytes = 0L

    try {
      var videoTrackIndex = -1
      var audioTrackIndex = -1
      val extractor = MediaExtractor()
      try {
        extractor.setDataSource(firstSegment.file.path)

        // Output tracks are taken from the first segment
        for (i in 0 until extractor.trackCount) {
          val format = extractor.getTrackFormat(i)
          val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
          when {
            mime.startsWith("video/") -> videoTrackIndex = muxer.addTrack(format)
            mime.startsWith("audio/") -> audioTrackIndex = muxer.addTrack(format)
          }
        }
      } finally {
        extractor.release()
      }

      // MediaMuxer needs every track added before start, so tracks come only from the first
      // segment.
      muxer.start()

      val timestamp = TimestampTracker()
      var totalWritten = 0L

      signal?.throwIfCanceled()
      for (segment in inputSegments) {
        signal?.throwIfCanceled()
        if (maxDurationUs != null && totalWritten >= maxDurationUs) break

        // Each segment gets only the time left, e.g. a 10 s limit after 7 s written leaves
        // 3,000,000 µs.
        val remainingDuration = maxDurationUs?.let { maxDurationUs - totalWritten }
        val written = processFile(
          segment.file,
          muxer,
          videoTrackIndex,
          audioTrackIndex,
          timestamp,
          { bytesRead ->
            processedBytes += bytesRead
            listener?.onProgress(processedBytes.toFloat() / totalSize)
          },
          remainingDuration,
          signal
        )
        // Adds the segment's largest sample time as read from its own file, not its shifted output
        // time.
        totalWritten += written
      }

      muxer.stop()
      muxer.release()

      if (delete) {
        inputSegments.forEach { it.file.delete() }
      }

      return outputFile
    } catch (e: Exception) {
      // On any failure, cancellation included, the muxer is released (the first segment's
      // extractor already was) and the partial output removed before rethrowing; inputs are kept.
      muxer.release()
      outputFile.delete()
      throw e
    }
  }

  /**
   * Copies one file's audio and video samples track by track and returns its largest source sample
   * time in microseconds; a sample past maxDuration ends that track.
   */
  private fun processFile(
    file: File,
    muxer: MediaMuxer,
    videoTrackIndex: Int,
    audioTrackIndex: Int,
    timestamp: TimestampTracker,
    onProgress: (bytes: Int) -> Unit,
    maxDuration: Long?,
    signal: CancellationSignal?
  ): Long {
    var extractor: MediaExtractor? = null
    var lastTimestampUs = 0L

    try {
      extractor = MediaExtractor()
      extractor.setDataSource(file.path)

      val buffer = ByteBuffer.allocate(1024 * 1024)
      val bufferInfo = MediaCodec.BufferInfo()

      for (trackIndex in 0 until extractor.trackCount) {
        val format = extractor.getTrackFormat(trackIndex)
        val mime = requireNotNull(format.getString(MediaFormat.KEY_MIME))
        val trackTypeIndex = when {
          mime.startsWith("video/") -> videoTrackIndex
          mime.startsWith("audio/") -> audioTrackIndex
          else -> continue
        }
        // Only one track is selected at a time, so readSampleData yields this track's samples
        // alone until it is unselected; a track that is neither audio nor video is never selected.
        extractor.selectTrack(trackIndex)

        // Samples of this file are shifted to start where the track's last written sample ends
        val lastTimestampForTrack = when {
          mime.startsWith("video/") -> timestamp.lastVideoTimestampUs
          mime.startsWith("audio/") -> timestamp.lastAudioTimestampUs
          else -> 0L
        }
        var previousSampleTime = 0L

        while (true) {
          signal?.throwIfCanceled()
          buffer.clear()
          val sampleSize = extractor.readSampleData(buffer, 0)
          if (sampleSize < 0) {
            extractor.unselectTrack(trackIndex)
            break
          }

          val sampleTime = extractor.sampleTime
          if (maxDuration != null && sampleTime > maxDuration) {
            extractor.unselectTrack(trackIndex)
            break
          }

          bufferInfo.offset = 0
          bufferInfo.size = sampleSize
          // E.g. the previous segment's last video sample at 4,967,000 µs, 33,000 µs after the one
          // before it, ends at 5,000,000 µs, so samples here at 0 and 33,000 µs give 5,000,000 and
          // 5,033,000 µs.
          bufferInfo.presentationTimeUs = sampleTime + lastTimestampForTrack
          bufferInfo.flags = extractor.sampleFlags

          buffer.limit(sampleSize)

          muxer.writeSampleData(trackTypeIndex, buffer, bufferInfo)

          onProgress(sampleSize)

          // A sample is taken to last as long as the gap before it
          val endTimeUs = bufferInfo.presentationTimeUs + sampleTime - previousSampleTime
          when {
            mime.startsWith("video/") -> timestamp.lastVideoTimestampUs = endTimeUs
            mime.startsWith("audio/") -> timestamp.lastAudioTimestampUs = endTimeUs
          }
          previousSampleTime = sampleTime

          lastTimestampUs = maxOf(lastTimestampUs, sampleTime)
          extractor.advance()
        }
      }
    } finally {
      extractor?.release()
    }

    return lastTimestampUs
  }

  /**
   * Shared by all processFile calls of one join: where the last sample written to each track ends.
   * Both start at 0, so the first segment is unshifted.
   */
  private class TimestampTracker {
    var lastVideoTimestampUs: Long = 0
    var lastAudioTimestampUs: Long = 0
  }

  /**
   * Called inside join once per written sample, with values from 0 to 1.
   */
  interface JoinListener {
    fun onProgress(progress: Float)
  }
}
