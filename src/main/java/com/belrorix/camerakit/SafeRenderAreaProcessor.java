package com.belrorix.camerakit;

import com.belrorix.camerakit.common.Consumer;

import java.io.Closeable;

/**
 * {@link Processor} interface that allows to consume current safe render area metrics.
 */
public interface SafeRenderAreaProcessor extends Processor {

    /**
     * Safe render area input that can be connected to a {@link SafeRenderAreaProcessor}.
     */
    interface Input {

        /**
         * Observe current safe render area metrics, delivering data to a given {@link Consumer}.
         *
         * @return handle to unregister the observer
         */
        Closeable subscribeTo(Consumer observer);
    }

    /**
     * Connect an {@link SafeRenderAreaProcessor} input to this output, piping data between the two.
     *
     * @return handle to disconnect the input connection
     */
    Closeable connectInput(Input input);

}
