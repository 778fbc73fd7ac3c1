/*
 * The cropping of a camera preview; None leaves the preview uncropped.
 */
package com.belrorix.camerakit.support.camera

sealed class Crop {
    object None : Crop()
}
