/*
 * A session builder callback that leaves the given builder unchanged.
 */
package com.belrorix.camerakit

internal object SessionBuilderLambda : (Session.Builder) -> Unit {
    override fun invoke(sessionBuilder: Session.Builder) = Unit
}
