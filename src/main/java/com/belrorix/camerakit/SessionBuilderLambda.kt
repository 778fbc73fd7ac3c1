/*
 * A session builder callback that leaves the given builder unchanged.
 */
package com.belrorix.camerakit

internal object SessionBuilderLambda : (Sessions.SessionBuilder) -> Unit {
    override fun invoke(sessionBuilder: Sessions.SessionBuilder) = Unit
}
