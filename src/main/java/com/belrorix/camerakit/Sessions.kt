/*
 * Builds a Session.Builder, fills its fields with defaults, the application context and the
 * caller's lifecycle owner, then lets a registered extension registry replace it.
 */
@file:JvmName("Sessions")

package com.belrorix.camerakit

import android.content.Context

import androidx.lifecycle.LifecycleOwner

import com.belrorix.camerakit.extension.Extension
import com.belrorix.camerakit.internal.bd1
import com.belrorix.camerakit.internal.d70
import com.belrorix.camerakit.internal.i5
import com.belrorix.camerakit.internal.Logging
import com.belrorix.camerakit.internal.ma0
import com.belrorix.camerakit.internal.yb3

/**
 * @return [Session.Builder] for creating [Session] instance, with registered extensions
 * applied.
 *
 * @see [Session.Builder]
 */
fun newBuilder(context: Context, lifecycleOwner: LifecycleOwner?): Session.Builder {
    // defaultBuilder keeps the concrete ma0 type so its fields can be set. builder starts as the
    // same object and may later be replaced.
    val defaultBuilder = ma0()
    var builder: Session.Builder = defaultBuilder
    // One value from i5.p is stored in both c and h.
    val applicationInfo = i5.p
    defaultBuilder.c = applicationInfo
    defaultBuilder.h = applicationInfo
    defaultBuilder.i = yb3()
    defaultBuilder.e.l = d70.a
    defaultBuilder.k = bd1.d
    // The application context, not the context passed in, is stored in both d and f.
    val applicationContext = context.applicationContext
    defaultBuilder.d = applicationContext
    defaultBuilder.f = applicationContext
    // lifecycleOwner may be null, and it is stored as given.
    defaultBuilder.e.a = lifecycleOwner
    // with() makes getOrNull resolve against Extension.Registry, and the result is null when no
    // registry is available.
    val extensionRegistry = with(Extension.Registry) { getOrNull() }
    defaultBuilder.g = extensionRegistry
    // Without full reflection, toString gives "class com.belrorix.camerakit.Session$Builder (Kotlin
    // reflection is not available)". The two replacements turn this into "class
    // com.belrorix.camerakit.Session.Builder".
    if (extensionRegistry != null) {
        Logging.logger.log("DefaultSession", "Applying extensions with $extensionRegistry")
        // Let registered extensions wrap the builder, keyed by the builder's class name
        val point = extensionRegistry.extend(
            builder,
            Session.Builder::class.toString()
                .replace(
                    " (Kotlin reflection is not available)",
                    ""
                )
                .replace("$", "."),
            null
        )
        // The point is closed before its value is read. The builder that is returned is whatever
        // the registry produced, which need not be defaultBuilder.
        point.close()
        builder = point.value
    }
    return builder
}
