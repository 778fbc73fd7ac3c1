/*
 * Cuts a time window out of a video by copying the encoded audio and video samples, without
 * re-encoding, into a new MP4 in the cache directory, then returns its file URI. trim opens the
 * source with MediaExtractor, registers each audio or video track on a MediaMuxer, starts the
 * muxer, then calls copySamplesInRange once per track with one shared buffer and BufferInfo. The
 * extractor and muxer sit in nullable variables so releaseResources can close whatever was
 * created, on success or failure.
 */
package com.melritor.padlet.videotrimming

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.util.Log

import java.io.File
import java.nio.ByteBuffer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal abstract class VideoTrimmer {
  companion object {
    suspend fun trim(context: Context, params: TrimVideoParams): String = withContext(Dispatchers.IO) {
      var extractor: MediaExtractor? = null
      var muxer: MediaMuxer? = null
      try {
        val sourceExtractor = MediaExtractor()
        extractor = sourceExtractor
        sourceExtractor.setDataSource(context, Uri.parse(params.videoUri), null)

        val outputFile = File(context.cacheDir, "trimmed_${System.currentTimeMillis()}.mp4")
        val outputMuxer = MediaMuxer(outputFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        muxer = outputMuxer

        // Source track index -> muxer track index
        val trackIndexMap = mutableMapOf<Int, Int>()
        // Starts at 1 MiB and grows to the largest KEY_MAX_INPUT_SIZE any kept track reports, so
        // the shared buffer can hold the largest advertised sample.
        var maxBufferSize = 1024 * 1024
        for (trackIndex in 0 until sourceExtractor.trackCount) {
          val format = sourceExtractor.getTrackFormat(trackIndex)
          // Tracks with no MIME type, or one that is neither video nor audio, are left out of the
          // output.
          val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
          if (!mime.startsWith("video/") && !mime.startsWith("audio/")) continue
          val muxerTrackIndex = try {
            outputMuxer.addTrack(format)
          } catch (e: Exception) {
            throw VideoTrimmingError.LoadTrackError()
          }
          trackIndexMap[trackIndex] = muxerTrackIndex
          if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            maxBufferSize = maxOf(maxBufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
          }
        }
        // With no usable track the muxer is never started.
        if (trackIndexMap.isEmpty()) {
          throw VideoTrimmingError.LoadTrackError()
        }

        // MediaMuxer needs every addTrack before start and start before any writeSampleData.
        outputMuxer.start()

        // Seconds become microseconds, truncated: 2.5 gives 2_500_000. The copy starts at the
        // earliest of the tracks' last sync samples at or before that time, so the video begins
        // with a key frame and the tracks stay in step.
        val startTimeUs = (params.startSeconds * 1_000_000).toLong().let { requestedUs ->
          trackIndexMap.keys.minOf { trackIndex ->
            sourceExtractor.selectTrack(trackIndex)
            sourceExtractor.seekTo(requestedUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            val syncTimeUs = sourceExtractor.sampleTime
            sourceExtractor.unselectTrack(trackIndex)
            if (syncTimeUs < 0) requestedUs else syncTimeUs
          }
        }
        val endTimeUs = (params.endSeconds * 1_000_000).toLong()
        val buffer = ByteBuffer.allocate(maxBufferSize)
        val bufferInfo = MediaCodec.BufferInfo()
        // Tracks are copied one after another, each making its own pass over the window.
        for ((trackIndex, muxerTrackIndex) in trackIndexMap) {
          copySamplesInRange(
            sourceExtractor,
            trackIndex,
            muxerTrackIndex,
            outputMuxer,
            startTimeUs,
            endTimeUs,
            buffer,
            bufferInfo
          )
        }
        // Stopping finishes the MP4; it fails for a window with no samples.
        outputMuxer.stop()

        Uri.fromFile(outputFile).toString()
      } catch (e: VideoTrimmingError) {
        throw e
      } catch (e: Exception) {
        throw VideoTrimmingError.ExportError()
      } finally {
        // Also runs on success; releasing a started muxer stops it.
        releaseResources(muxer, extractor)
      }
    }

    private fun copySamplesInRange(
      extractor: MediaExtractor,
      trackIndex: Int,
      muxerTrackIndex: Int,
      muxer: MediaMuxer,
      startTimeUs: Long,
      endTimeUs: Long,
      buffer: ByteBuffer,
      bufferInfo: MediaCodec.BufferInfo
    ) {
      // Only this track is selected while reading, so each sample read belongs to it.
      extractor.selectTrack(trackIndex)
      // The nearest sync sample can lie before startTimeUs; such samples are read but not written.
      // startTimeUs is itself a sync time of the track that starts first.
      extractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC)

      while (true) {
        var sampleSize = extractor.readSampleData(buffer, 0)
        // A negative size means the track has no more samples.
        if (sampleSize < 0) break

        val sampleTimeUs = extractor.sampleTime
        if (sampleTimeUs > endTimeUs) break

        if (sampleTimeUs >= startTimeUs) {
          bufferInfo.apply {
            // Timestamps are rebased to zero: a sample at 3_000_000 with start 2_500_000 is
            // written at 500_000.
            presentationTimeUs = sampleTimeUs - startTimeUs
            offset = 0
            size = sampleSize
            // Map extractor sample flags to codec buffer flags
            flags = buildList {
              if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) {
                add(MediaCodec.BUFFER_FLAG_KEY_FRAME)
              }
              if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME != 0) {
                add(MediaCodec.BUFFER_FLAG_PARTIAL_FRAME)
              }
            }.fold(0) { acc, flag -> acc or flag }
          }
          muxer.writeSampleData(muxerTrackIndex, buffer, bufferInfo)
        }

        // Advances after every sample, written or skipped.
        extractor.advance()
      }

      // Unselecting keeps this track's samples out of the next track's pass.
      extractor.unselectTrack(trackIndex)
    }

    /**
     * Exceptions here are only logged, so cleanup never replaces trim's result or its error.
     */
    private fun releaseResources(muxer: MediaMuxer?, extractor: MediaExtractor?) {
      for (release in listOf({ muxer?.release() }, { extractor?.release() })) {
        try {
          release()
        } catch (e: Exception) {
          Log.e("VideoTrimmer", "Error cleaning up resources", e)
        }
      }
    }
  }
}
