/*
 * Singleton cache-configuration block that accepts the configuration and changes nothing.
 */
package com.belrorix.camerakit.lenses

internal object ConfigureCacheBlock : (LensesComponent.Cache.Configuration) -> Unit {
    override fun invoke(configuration: LensesComponent.Cache.Configuration) = Unit
}
