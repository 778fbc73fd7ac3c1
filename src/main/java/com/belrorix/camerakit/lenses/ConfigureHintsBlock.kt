/*
 * Singleton hints-configuration block that accepts the configuration and changes nothing.
 */
package com.belrorix.camerakit.lenses

internal object ConfigureHintsBlock : (LensesComponent.Hints.Configuration) -> Unit {
    override fun invoke(configuration: LensesComponent.Hints.Configuration) = Unit
}
