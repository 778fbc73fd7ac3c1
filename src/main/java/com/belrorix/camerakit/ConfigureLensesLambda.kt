/*
 * A builder callback that makes no changes to the lenses builder it is given.
 */
package com.belrorix.camerakit

import com.belrorix.camerakit.lenses.LensesComponent

internal object ConfigureLensesLambda : (LensesComponent.Builder) -> Unit {
    override fun invoke(builder: LensesComponent.Builder) = Unit
}
