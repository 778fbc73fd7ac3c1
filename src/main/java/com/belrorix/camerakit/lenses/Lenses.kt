/*
 * Adds a newBuilder factory to LaunchData's companion, delegating to LensesLaunchData.
 */
package com.belrorix.camerakit.lenses

fun LensesComponent.Lens.LaunchData.Companion.newBuilder(): LensesComponent.Lens.LaunchData.Builder =
    LensesLaunchData.newBuilder()
