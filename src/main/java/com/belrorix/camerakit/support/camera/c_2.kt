/*
 * The cropping of a camera preview; a_2 leaves the preview uncropped.
 */
package com.belrorix.camerakit.support.camera

sealed class c_2 {
    object a_2 : c_2()
}
