/*
 * Singleton adjustment with one property, PROPERTY_BLUR, an AdjustmentProperty named blur, held in
 * a one-element set built by the static block. The private constructor leaves INSTANCE as the only
 * object.
 */
package com.belrorix.camerakit.adjustments;

import com.belrorix.camerakit.internal.AdjustmentProperty;

import java.util.Collections;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

/**
 * Detects and cuts human out of the image and applies various effects to it
 */
public final class PortraitAdjustment implements AdjustmentsComponent.Adjustment {

    private PortraitAdjustment() {}

    /**
     * Controls amount of blur applied to background right behind the subject
     */
    public static final AdjustmentsComponent.Adjustment.Property PROPERTY_BLUR = new AdjustmentProperty("blur");


    private static final Set properties;

    static {
        // PROPERTY_BLUR is declared above this block, so it is assigned before the set is built.
        Set set = Collections.singleton(PROPERTY_BLUR);
        Intrinsics.checkNotNullExpressionValue(set, "singleton(element)");
        properties = set;
    }

    public static final PortraitAdjustment INSTANCE = new PortraitAdjustment();

}
