/*
 * A Source attaches its data to a Processor and returns a Closeable that detaches it. Noop is the
 * shared Source that leaves the processor untouched.
 */
package com.belrorix.camerakit;

import java.io.Closeable;

/**
 * Marker interface for sources that provide or inject data into the source inputs of a {@link com.belrorix.camerakit.Processor}.
 * <p>
 * Refer to {@link com.belrorix.camerakit.ImageProcessors} and {@link AudioProcessors} for built-in data source implementations.
 */
public interface Source {
    /**
     * Implemented by a {@link Source} or any object with access, to attach itself/its data to a given output.
     *
     * @param output output of a {@link Processor} to attach the source to
     * @return handle to unregister/detach the source
     */
    Closeable attach(Processor output);

    /**
     * Singleton source that attaches nothing.
     */
    public final class Noop implements Source {
        public static final Source.Noop INSTANCE = new Source.Noop();

        private Noop() {
        }

        /**
         * Returns the singleton, so calling get on any reference yields INSTANCE.
         */
        public final Source get() {
            return INSTANCE;
        }

        @Override
        public Closeable attach(Processor processor) {
            // The returned Closeable does nothing on close and never throws, so closing it
            // repeatedly is harmless.
            return () -> {};
        }
    }
}
