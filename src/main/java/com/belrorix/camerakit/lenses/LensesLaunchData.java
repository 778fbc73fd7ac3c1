/*
 * Static factory: each newBuilder call returns a fresh as0 as the LaunchData builder.
 */
package com.belrorix.camerakit.lenses;

import com.belrorix.camerakit.internal.as0;

/**
 * Extension functions for {@link LensesComponent.Lens.LaunchData}
 */
public abstract class LensesLaunchData {

    public static LensesComponent.Lens.LaunchData.Builder newBuilder() {
        return new as0();
    }

}
