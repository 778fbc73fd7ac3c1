/*
 * Joins recorded segments into one file on Dispatchers.IO and settles the inner promise on
 * Dispatchers.Main with the file, a cancellation or an error. Progress reporting and cancellation
 * are each turned on by a flag in the options and keyed by options.id. Coded or module-destroyed
 * errors that escape this handling reject the outer promise.
 */
package com.melritor.padlet.camera

import android.os.CancellationSignal
import android.os.OperationCanceledException
import expo.modules.core.errors.ModuleDestroyedException
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coroutine: runs the blocking segment-joining pipeline on [Dispatchers.IO] and reports the joined
 * file (or a cancellation / error outcome) on the Main thread.
 */
internal suspend fun joinVideoSegmentsAndResolve(
  module: PadletCameraModule,
  segments: List<RecordedVideo.Segment>,
  options: PadletCameraModule.JoinVideoSegmentsOptions,
  promise: Promise,
  innerPromise: Promise,
) {
  try {
    withContext(Dispatchers.IO) {
      try {
        // These refs are handed to the progress listener so that it can read and update them
        // across callbacks. The start time is taken before any setup work.
        val monitorStartTime = Ref.LongRef().apply { element = System.currentTimeMillis() }
        val lastProgress = Ref.FloatRef()

        // If there is no current context, this throws, falls into the generic Exception branch,
        // and rejects the inner promise.
        val context = requireNotNull(module.appContext.currentContext)
        val fileSegments = segments.map { segment -> segment.toFileSegment() }
        val deleteSegmentsWhenDone = options.deleteSegmentsWhenDone
        val maxDuration = options.maxDuration
        // When tracking is off this is null, so no listener is built and the joiner gets null.
        val progressId = if (options.isProgressTracked) options.id else null
        val progressListener = progressId?.let {
          JoinVideoSegmentsProgressListener(
            lastProgress = lastProgress,
            lastUpdateTime = monitorStartTime,
            options = options,
            module = module,
            id = it,
          )
        }

        val cancelId = if (options.isCancellable) options.id else null
        // The signal goes into the module map before the join starts, so any code holding that map
        // can cancel this join by id while it runs.
        val cancellationSignal = cancelId?.let {
          CancellationSignal().also { signal ->
            module.cancellationSignals[it] = signal
          }
        }

        val joinedFile = VideoSegmentJoiner.join(
          context = context,
          segments = fileSegments,
          deleteSegmentsWhenDone = deleteSegmentsWhenDone,
          maxDuration = maxDuration,
          progressListener = progressListener,
          cancellationSignal = cancellationSignal,
        )

        withContext(Dispatchers.Main) {
          resolveJoinedFile(innerPromise, joinedFile)
        }
      } catch (error: OperationCanceledException) {
        // A cancellation surfaces as OperationCanceledException. It and CodedException must stay
        // above the generic Exception catch, or that catch would take them.
        withContext(Dispatchers.Main) {
          cancelJoin(innerPromise)
        }
      } catch (error: CodedException) {
        withContext(Dispatchers.Main) {
          rejectJoinWithCodedException(innerPromise, error)
        }
      } catch (error: Exception) {
        withContext(Dispatchers.Main) {
          rejectJoin(innerPromise, error)
        }
      }
    }
  } catch (error: CodedException) {
    // This is reached only for errors thrown outside the inner catches, for example by the
    // Main-thread reporting calls themselves.
    promise.reject(error)
  } catch (error: ModuleDestroyedException) {
    promise.reject("PadletCamera", "PadletCamera module destroyed", error)
  }
}
