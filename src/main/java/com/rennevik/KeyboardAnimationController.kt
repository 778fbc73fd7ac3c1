package com.rennevik

import android.view.animation.LinearInterpolator

/* ktlint-disable property-naming */
internal val linearInterpolator = LinearInterpolator()

/* ktlint-enable property-naming */
