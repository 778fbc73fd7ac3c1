/*
 * Declares how location reaches a processor: connectInput links an Input, whose subscribeTo takes
 * TrackingRequirements and a Consumer. It returns a Closeable that ends delivery.
 * TrackingRequirements is an immutable pair of an interval and its TimeUnit, with value equality
 * over both fields.
 */
package com.belrorix.camerakit;

import com.belrorix.camerakit.common.Consumer;

import java.io.Closeable;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * {@link Processor} interface that allows to consume real world user location information.
 */
public interface LocationProcessor extends  Processor {

    /**
     * Location input that can be connected to a {@link LocationProcessor}.
     */
    interface Input {

        /**
         * User location tracking requirements.
         */
        final class TrackingRequirements {

            private final long updateInterval;

            private final TimeUnit updateIntervalTimeUnit;

            public TrackingRequirements(long updateInterval, TimeUnit updateIntervalTimeUnit) {
                this.updateInterval = updateInterval;
                this.updateIntervalTimeUnit = updateIntervalTimeUnit;
            }

            @Override
            public int hashCode() {
                // Interval hash times 31, plus the unit's hash. For example, interval 5 gives 155
                // plus the unit's hash, and equal objects always produce equal results.
                return (Long.hashCode(this.updateInterval) * 31 + this.updateIntervalTimeUnit.hashCode());
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                else if (!TrackingRequirements.class.equals(obj != null ? obj.getClass() : null)) {
                    // Reached for null or for any class other than exactly TrackingRequirements,
                    // because the class objects are compared directly instead of using instanceof.
                    return false;
                }
                else {
                    LocationProcessor.Input.TrackingRequirements other = (LocationProcessor.Input.TrackingRequirements)obj;
                    // Values are compared as given, without unit conversion, so 1 SECONDS and 1000
                    // MILLISECONDS are unequal.
                    if (this.updateInterval != other.updateInterval) {
                        return false;
                    }
                    else {
                        return Objects.equals(this.updateIntervalTimeUnit, other.updateIntervalTimeUnit);
                    }
                }
            }

            @Override
            public String toString() {
                // Shows both fields, for example TrackingRequirements(updateInterval=5,
                // updateIntervalTimeUnit=SECONDS).
                return "TrackingRequirements(updateInterval=" + this.updateInterval + ", updateIntervalTimeUnit=" + this.updateIntervalTimeUnit + ")";
            }

        }

        /**
         * Observe this input, delivering data as user location to a given {@link Consumer}.
         *
         * @return handle to unregister the observer
         */
        Closeable subscribeTo(TrackingRequirements trackingRequirements, Consumer observer);
    }

    /**
     * Connect an {@link LocationProcessor} input to this output, piping data between the two.
     *
     * @return handle to disconnect the input connection
     */
    Closeable connectInput(Input input);

}
