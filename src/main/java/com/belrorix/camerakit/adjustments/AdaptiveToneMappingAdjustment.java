/*
 * Singleton adjustment exposing one property, PROPERTY_AMOUNT, an AdjustmentProperty named
 * amount, which the static block places in a one-element set. INSTANCE is the only object the
 * private constructor allows.
 */
package com.belrorix.camerakit.adjustments;

import com.belrorix.camerakit.internal.AdjustmentProperty;

import java.util.Collections;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

/**
 * Adjusts the image using adaptive tone mapping algorithm to perform
 * picture-by-picture analysis and color/light adjustment
 */
public final class AdaptiveToneMappingAdjustment implements AdjustmentsComponent.Adjustment {
    private AdaptiveToneMappingAdjustment(){}

    /**
     * Controls overall amount of adaptive tone mapping adjustment
     */
    public static final AdjustmentsComponent.Adjustment.Property PROPERTY_AMOUNT = new AdjustmentProperty("amount");

    private static final Set properties;

    static {
        // Static initialisers run in text order, so PROPERTY_AMOUNT is already assigned here and
        // the set never holds null.
        Set set = Collections.singleton(PROPERTY_AMOUNT);
        Intrinsics.checkNotNullExpressionValue(set, "singleton(element)");
        properties = set;
    }

    public static final AdaptiveToneMappingAdjustment INSTANCE = new AdaptiveToneMappingAdjustment();

}
