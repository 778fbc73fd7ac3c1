/*
 * The aspect ratio that a camera preview is constrained to.
 */
package com.belrorix.camerakit.support.camera

enum class AspectRatio {
    RATIO_16_9,
}
