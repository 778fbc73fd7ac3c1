/*
 * Static factory: each newBuilder call returns a fresh LaunchDataBuilder as the LaunchData builder.
 */
package com.belrorix.camerakit.lenses;

import com.belrorix.camerakit.internal.LaunchDataBuilder;

/**
 * Extension functions for {@link LensesComponent.Lens.LaunchData}
 */
public abstract class LensesLaunchData {

    public static LensesComponent.Lens.LaunchData.Builder newBuilder() {
        return new LaunchDataBuilder();
    }

}
