/*
 * Singleton media-picker configuration block that accepts the configuration and changes nothing.
 */
package com.belrorix.camerakit.lenses

internal object ConfigureMediaPickerBlock : (LensesComponent.MediaPicker.Configuration) -> Unit {
    override fun invoke(configuration: LensesComponent.MediaPicker.Configuration) = Unit
}
