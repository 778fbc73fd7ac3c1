/*
 * Declares the session contract. A Builder gathers the API token, the image and safe render area
 * sources, the ViewStub to inflate, the lens configuration and an error handler, and build returns
 * the Session. The Session exposes one Processor that combines the image, audio, user, location,
 * safe render area, media and legal processor interfaces, plus the lenses component, and close
 * releases both. Companion is an empty singleton reached through Companion_2.
 */
package com.belrorix.camerakit;

import android.view.ViewStub;

import com.belrorix.camerakit.common.Consumer;
import com.belrorix.camerakit.lenses.LensesComponent;

import java.io.Closeable;
import java.io.IOException;
import java.util.Set;

/**
 * Handle to an active CameraKit session.
 * <p>
 * {@link Closeable} to finish session and release associated components and resources.
 */
public interface Session extends Closeable {

    /**
     * Interface fields are implicitly public static final, so this is the single Companion created
     * when Companion is initialised.
     */
    Companion Companion_2 = Companion.$$INSTANCE;

    /**
     * One object acts as every processor kind, so the same Session.Processor can be handed to any
     * Source.attach call, whatever data that source feeds.
     */
    interface Processor extends ImageProcessor, AudioProcessor, UserProcessor, LocationProcessor, SafeRenderAreaProcessor, MediaProcessor, LegalProcessor {

        /**
         * Delegates to the default {@link ImageProcessor} connection implementations.
         */
        abstract class DefaultImpls {

            /**
             * Static entry point that passes the processor, input and exclusiveness set unchanged
             * to the ImageProcessor default connection logic.
             */
            public static Closeable connectInput(Session.Processor processor, ImageProcessor.Input input, Set exclusiveness) {
                return ImageProcessor.DefaultImpls.attachInputWithOptions(processor, input, exclusiveness);
            }

            /**
             * Output counterpart of connectInput above, forwarding the same way. The returned
             * Closeable disconnects whatever that call connected.
             */
            public static Closeable connectOutput(Session.Processor processor, ImageProcessor.Output output, Set exclusiveness) {
                return ImageProcessor.DefaultImpls.attachOutputWithOptions(processor, output, exclusiveness);
            }

        }

    }

    /**
     * {@link Session} builder.
     */
    public interface Builder {
        /**
         * Specify API token of the application.
         *
         * @param val API token
         * @return builder
         */
        Builder apiToken(String val);

        /**
         * Specify {@link Processor}'s to be used in the {@link Session}.
         *
         * @param val {@link ImageProcessor} source
         * @return builder
         */
        Builder imageProcessorSource(Source val);


        /**
         * Specify {@link Processor}'s to be used in the {@link Session}.
         *
         * @param val {@link SafeRenderAreaProcessor} source
         * @return builder
         */
        Builder safeRenderAreaProcessorSource(Source val);

        /**
         * Provide the {@link ViewStub} to be inflated for the {@link Processor}.
         *
         * @param val {@link ViewStub} be inflated into view hierarchy
         * @param lazyInflate inflate view immediately or on attach
         * @return builder
         */
        Builder attachTo(ViewStub val, boolean lazyInflate);

        /**
         * Configure {@link LensesComponent} CameraKit Component.
         *
         * @param componentConfig {@link Consumer} receiving {@link LensesComponent} component parameters
         * @return builder
         */
        Builder configureLenses(Consumer componentConfig);

        /**
         * Specify a {@link Consumer} of {@link Throwable}s that will be invoked in case of errors in {@link Session} internals.
         *
         * @param val error handler
         * @return builder
         */
        Builder handleErrorsWith(Consumer val);

        /**
         * @return created {@link Session} based on {@link Builder}'s configuration.
         */
        Session build();

    }

    /**
     * Companion object of {@link Session}.
     */
    public final class Companion {
        /**
         * The private constructor makes this the only instance.
         */
        static final Companion $$INSTANCE = new Companion();

        private Companion() {
        }

    }

    /**
     * @return {@link Session} {@link Processor}'s
     */
    Processor getProcessor();

    /**
     * @return {@link Session} {@link LensesComponent} component
     */
    LensesComponent getLenses();

    /**
     * Close this {@link Session} and release captured {@link #getProcessor() media sources} and {@link #getLenses() component resources}.
     */
    @Override
    void close() throws IOException;

}
