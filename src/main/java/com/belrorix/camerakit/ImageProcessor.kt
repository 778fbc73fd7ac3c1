/*
 * Declares a frame-based processor contract. Callers attach Input streams that deliver Frames
 * either on demand through readFrame or pushed through subscribe. They also attach Output targets
 * backed by a Surface or SurfaceTexture, each tagged with a Purpose. Every attach call returns a
 * Closeable handle, and the options-taking variants fall back to the plain attach calls unless an
 * implementation overrides them. Frames on both sides must be recycled by whoever holds them once
 * done, and failures surface as unchecked exceptions under the sealed Failure type.
 */
package com.belrorix.camerakit

import android.graphics.SurfaceTexture
import android.view.Surface
import com.belrorix.camerakit.common.Consumer
import java.io.Closeable

/**
 * A [Processor] allowing clients to manage inputs and outputs in terms of image frames.
 */
interface ImageProcessor : Processor {

    /**
     * Represents a stream of image frames that can be attached to an [ImageProcessor].
     */
    interface Input {

        enum class Capability {
            SURFACE_TRACKING,
        }

        /**
         * Defines an input option that can be specified via [ImageProcessor.attachInputWithOptions].
         */
        sealed class Option {

            /**
             * Fill and Original carry no parameters, so each is a single shared instance and a Set
             * of options holds each at most once.
             */
            object Fill : Option()

            object Original : Option()

            /**
             * Defines a crop option that can be specified via [Input.Option].
             */
            sealed class Crop : Option() {
                /**
                 * Center crop of the input image to the given aspect ratio.
                 *
                 * @param aspectWidth Aspect ratio width, must be positive.
                 * @param aspectHeight Aspect ratio height, must be positive.
                 */
                class Center(
                    val aspectWidth: Int,
                    val aspectHeight: Int,
                ) : Crop() {
                    /**
                     * Validation runs at construction, so no Center with a zero or negative side
                     * can exist; Center(0, 9) throws IllegalArgumentException from require, with a
                     * message naming 0/9.
                     */
                    init {
                        require(aspectWidth > 0 && aspectHeight > 0) {
                            "Invalid aspect ratio $aspectWidth/$aspectHeight."
                        }
                    }

                    /**
                     * Equality is by value on both sides of the ratio and requires the exact same
                     * class. Center(16, 9) equals another Center(16, 9) but not Center(32, 18),
                     * because ratios are not reduced.
                     */
                    override fun equals(other: Any?): Boolean {
                        if (this === other) return true
                        if (javaClass != other?.javaClass) return false

                        other as Center
                        if (aspectWidth != other.aspectWidth) return false
                        if (aspectHeight != other.aspectHeight) return false

                        return true
                    }

                    /**
                     * Combines the two sides as 31 * width + height, consistent with equals; for
                     * 16/9 that is 31 * 16 + 9 = 505.
                     */
                    override fun hashCode(): Int {
                        var result = aspectWidth
                        result = 31 * result + aspectHeight
                        return result
                    }

                    override fun toString(): String {
                        return "Input.Option.Crop.Center(aspectRatio=$aspectWidth/$aspectHeight)"
                    }
                }
            }
        }

        /**
         * A frame that has a particular [timestamp].
         *
         * Must be released by calling [recycle] once it is no longer used.
         */
        interface Frame {
            /**
             * A timestamp of the frame.
             */
            val timestamp: Long

            /**
             * A transformation matrix associated with the frame.
             */
            val transform: FloatArray

            /**
             * An exposure value associated with the frame.
             */
            val exposure: Float

            /**
             * A zoom value associated with the frame.
             */
            val zoom: Float

            /**
             * Recycles resources associated with the frame.
             */
            fun recycle()
        }

        /**
         * An [Input] backed by a [SurfaceTexture].
         */
        abstract class SurfaceTextureInput(private val texture: SurfaceTexture) : Input

        /**
         * Image width in pixels.
         */
        val width: Int

        /**
         * Image height in pixels.
         */
        val height: Int

        /**
         * Rotation of the image in degrees.
         */
        val rotation: Int

        /**
         * Sets the requested rotation of the input in degrees.
         */
        fun setRotation(rotation: Int)

        /**
         * Whether or not the image is mirrored.
         */
        val isMirrored: Boolean

        /**
         * Obtain the current frame.
         *
         * @return The latest [Frame] acquired or `null` if no frames are available.
         */
        fun readFrame(): Frame?

        /**
         * Subscribes to the input [Frame]s.
         *
         * @param consumer A [Consumer] of the [Frame]s.
         *
         * @return [Closeable] that can be used to stop the [Frame]s supply.
         */
        fun subscribe(consumer: Consumer<Frame>): Closeable

        /**
         * An empty companion gives a receiver for extension functions called as Input.name(...).
         */
        companion object
    }

    /**
     * A stream of image frames produced by an [ImageProcessor].
     */
    interface Output {

        /**
         * Defines an output option that can be specified via [ImageProcessor.attachOutputWithOptions].
         */
        sealed class Option {

            /**
             * Parameterless, so it is one shared instance and can be matched by identity or by
             * type in a when.
             */
            object Disabled : Option()
        }

        /**
         * A frame that has a particular [timestamp].
         *
         * Must be released by calling [recycle] once it is no longer used.
         */
        interface OutputFrame {
            /**
             * A timestamp of the frame.
             */
            val timestamp: Long

            /**
             * Recycles resources associated with the frame.
             */
            fun recycle()
        }

        /**
         * Surface-backed outputs take one of these values at construction and keep it in a private
         * field; the purpose property on Output is what callers read.
         */
        enum class Purpose {
            PREVIEW,
            RECORDING,
            SNAPSHOT,
        }

        /**
         * An [Output] backed by a [Surface].
         */
        abstract class SurfaceOutput(
            private val surface: Surface,
            private val outputPurpose: Purpose
        ) : Output {

            /**
             * The [Surface] this output renders to.
             */
            abstract fun getSurface(): Surface
        }

        /**
         * An [Output] backed by a [SurfaceTexture].
         */
        abstract class SurfaceTextureOutput(
            private val texture: SurfaceTexture,
            private val outputPurpose: Purpose,
        ) : Output {

            /**
             * The [SurfaceTexture] this output renders to.
             */
            abstract fun getSurfaceTexture(): SurfaceTexture

        }

        /**
         * frame and purpose have no defaults, so every Output implementation must supply an
         * OutputFrame and one of the Purpose values.
         */
        val frame: OutputFrame

        val purpose: Purpose

        /**
         * Rotation of the frames in degrees.
         */
        val rotation: Int

    }

    /**
     * Base class for all known [ImageProcessor] failure cases.
     */
    sealed class Failure(
        message: String?,
        cause: Throwable?,
    ) : RuntimeException(message, cause) {

        /**
         * A graphics related [Failure].
         */
        class Graphics(
            message: String? = null,
            cause: Throwable? = null
        ) : Failure(message, cause)
    }

    /**
     * The default attachOutputWithOptions passes the Closeable returned here back unchanged, so
     * both paths give the caller the same handle.
     */
    fun attachOutput(output: Output): Closeable

    // The options are ignored unless an implementation handles them.
    fun attachOutputWithOptions(output: Output, options: Set<Output.Option>): Closeable =
        attachOutput(output)

    /**
     * Inputs follow the same pairing: attachInputWithOptions defaults to this call and returns its
     * Closeable as-is, so an implementation that handles options must override that method, not
     * this one.
     */
    fun attachInput(input: Input): Closeable

    // The options are ignored unless an implementation handles them.
    fun attachInputWithOptions(input: Input, options: Set<Input.Option>): Closeable =
        attachInput(input)

    /**
     * Consumer<*> accepts a consumer of any element type; an implementation cannot pass it values
     * without knowing or casting to that type.
     */
    fun attachConsumer(consumer: Consumer<*>): Closeable
}
