/*
 * Defines a closeable component whose adjustment processor is also an image processor. Callers
 * pass an adjustment to apply or remove, and the outcome comes back through a consumer rather than
 * a return value. Applying yields a sealed Result, which is either Applied with a controller or
 * Unavailable. No-op versions of the component, processor and controller let callers run without
 * any real adjustment support.
 */
package com.belrorix.camerakit.adjustments

import com.belrorix.camerakit.ImageProcessor
import com.belrorix.camerakit.common.Consumer
import java.io.Closeable

/**
 * Entry point for applying [Adjustment]s through its [Processor].
 *
 * **See**: [ImageProcessor]
 */
interface AdjustmentsComponent : Closeable {

    /**
     * Marker interface for adjustments handled by the below [Processor].
     */
    interface Adjustment {

        /**
         * Controller of an applied [Adjustment].
         */
        interface Controller {

            /**
             * NO-OP [Controller].
             */
            object Noop : Controller
        }

        /**
         * A target of processing below [Processor].
         */
        interface Property
    }

    /**
     * Extends ImageProcessor, so adjustments act on frames that pass through its connected inputs
     * and outputs.
     */
    interface Processor : ImageProcessor {

        /**
         * Apply an [Adjustment] to processed frames.
         * [consumer] will receive a adjustment [Result] after apply is complete.
         */
        fun apply(
            adjustment: Adjustment,
            consumer: Consumer<Result> = Consumer { }
        )

        /**
         * Remove an [Adjustment] from processed frames.
         * [consumer] will receive `true` if an adjustment was actually removed, `false` otherwise.
         */
        fun remove(
            adjustment: Adjustment,
            consumer: Consumer<Boolean> = Consumer { }
        )

        /**
         * NO-OP [Processor].
         */
        object Noop : Processor {

            // Never applies anything: each call reports Unavailable for the same adjustment,
            // synchronously on the caller's thread.
            override fun apply(adjustment: Adjustment, consumer: Consumer<Result>) {
                consumer.accept(Result.Unavailable(adjustment))
            }

            // Always reports false, since this processor never holds an applied adjustment.
            override fun remove(adjustment: Adjustment, consumer: Consumer<Boolean>) {
                consumer.accept(false)
            }

            // Returns closeables whose close does nothing, so no frames are ever wired up.
            override fun attachInput(input: ImageProcessor.Input): Closeable = Closeable { }
            override fun attachOutput(output: ImageProcessor.Output): Closeable = Closeable { }

            // The consumer is never invoked, so nothing is ever reported.
            override fun attachConsumer(
                consumer: Consumer<*>
            ): Closeable = Closeable { }
        }

        /**
         * Being sealed, a when over Result can cover Applied and Unavailable exhaustively.
         * Unavailable keeps its adjustment private, yet it still counts in equals, hashCode and
         * toString.
         */
        sealed class Result {

            /**
             * Apply result, applied [Adjustment] and its corresponding [Adjustment.Controller].
             */
            data class Applied(val adjustment: Adjustment, val controller: Adjustment.Controller) : Result()

            /**
             * Apply result, unsupported [Adjustment].
             */
            data class Unavailable(private val adjustment: Adjustment) : Result()
        }
    }

    /**
     * NO-OP [AdjustmentsComponent].
     */
    object Noop : AdjustmentsComponent {
        private val processor = Processor.Noop

        /**
         * Does nothing, so it may be called any number of times.
         */
        override fun close() = Unit
    }
}
