/*
 * Adds a newBuilder factory to LaunchData's companion, delegating to LensesLaunchData, and one to
 * Extras' companion.
 */
package com.belrorix.camerakit.lenses

import com.belrorix.camerakit.internal.ExtrasBuilder

fun LensesComponent.Lens.LaunchData.Companion.newBuilder(): LensesComponent.Lens.LaunchData.Builder =
    LensesLaunchData.newBuilder()

fun LensesComponent.Lens.Extras.Companion.newBuilder(): LensesComponent.Lens.Extras.Builder =
    ExtrasBuilder()
