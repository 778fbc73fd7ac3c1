/*
 * Singleton loading-overlay configuration block that accepts the configuration and changes
 * nothing.
 */
package com.belrorix.camerakit.lenses

internal object ConfigureLoadingOverlayBlock : (LensesComponent.LoadingOverlay.Configuration) -> Unit {
    override fun invoke(configuration: LensesComponent.LoadingOverlay.Configuration) = Unit
}
