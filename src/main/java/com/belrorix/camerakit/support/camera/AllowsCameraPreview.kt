/*
 * Declares a camera preview contract in which several convenience overloads funnel into two
 * abstract start methods. The Boolean form of c wraps the facing flag in a Default config, which
 * carries a 16:9 aspect ratio and Crop.None, and then calls the config-based c. The b
 * overload, the one-argument a and d fill in an empty option set or a no-op callback, and all of
 * them end at the abstract three-argument a. Implementers supply only the two abstract methods,
 * and a result reaches callers only through the callback.
 */
package com.belrorix.camerakit.support.camera

/**
 * An object which may display a preview of the camera.
 */
public interface AllowsCameraPreview {

    /**
     * Configuration parameters to apply when starting the camera preview.
     */
    public sealed class PreviewConfig(private val initialFacingFront: Boolean) {

        /**
         * Each subclass supplies this; Default also passes the same value to the base constructor.
         */
        public abstract val facingFront: Boolean

        /**
         * The default preview config describes a preview that is constrained to the specified aspect ratio [aspectRatio]
         * and the cropping described by [crop].
         */
        public data class Default(
            override val facingFront: Boolean,
            public val aspectRatio: AspectRatio = AspectRatio.RATIO_16_9,
            public val crop: Crop = Crop.None
        ) : PreviewConfig(facingFront)

    }

    /**
     * Starts the preview for the currently selected camera with the given [previewConfig].
     */
    public fun c(
        previewConfig: PreviewConfig,
        inputOptions: Set<*>,
        callback: (success: Boolean) -> Unit
    )

    /**
     * Starts the preview with the default config for the given camera facing.
     */
    public fun c(
        facingFront: Boolean,
        inputOptions: Set<*>,
        callback: (success: Boolean) -> Unit
    ) {
        // Only the facing is given, so the preview gets the 16:9 ratio and default crop.
        c(PreviewConfig.Default(facingFront), inputOptions, callback)
    }

    /**
     * Starts the preview for the currently selected camera and reports the result to [callback].
     */
    public fun a(
        facingFront: Boolean,
        inputOptions: Set<*>,
        callback: (success: Boolean) -> Unit
    )

    /**
     * Starts the preview with the given [inputOptions], ignoring the result.
     */
    public fun b(facingFront: Boolean, inputOptions: Set<*>) {
        // The empty lambda discards the success flag.
        a(facingFront, inputOptions) {}
    }

    /**
     * Starts the preview without input options, ignoring the result.
     */
    public fun a(facingFront: Boolean) {
        b(facingFront, emptySet<Any>())
    }

    /**
     * Starts the preview without input options and reports the result to [callback].
     */
    public fun d(facingFront: Boolean, callback: (success: Boolean) -> Unit) {
        a(facingFront, emptySet<Any>(), callback)
    }

}
