/*
 * Receives values that the camera kit hands back, such as results, failures and frames.
 */
package com.belrorix.camerakit.common

fun interface Consumer<T> {
    fun accept(value: T)
}
