package com.belrorix.camerakit;

import com.belrorix.camerakit.common.Consumer;

import java.io.Closeable;

/**
 * {@link Processor} interface that allows to consume audio input.
 */
public interface AudioProcessor extends Processor {

    /**
     * Audio input that can be connected to an {@link AudioProcessor}.
     */
    interface Input {
        /**
         * Samples rate in Hz.
         */
        int getSampleRate();

        /**
         * Number of audio channels.
         */
        int getChannels();

        /**
         * Size of backing buffer in bytes for each {@link #subscribeTo observed audio frame}.
         */
        int getBufferSize();

        /**
         * Marker interface for objects representing a single audio input message.
         */
        interface Frame {

            /**
             * @return backing buffer of this audio message whose size equals to {@link Input#getBufferSize()}
             */
            byte[] getBuffer();

            /**
             * Number of samples available in {@link #getBuffer()} per channel which represents valid data.
             */
            int getSamplesCount();

            /**
             * Call to recycle the backing buffer in order to reduce GC pressure.
             */
            void recycle();
        }

        /**
         * Observe this input, delivering data as {@link Frame}'s to a given {@link Consumer}.
         *
         * @return handle to unregister the observer
         */
        Closeable subscribeTo(Consumer observer);
    }

    /**
     * Connect an {@link AudioProcessor} input to this output, piping data between the two.
     *
     * @return handle to disconnect the input connection
     */
    Closeable connectInput(Input input);
}
