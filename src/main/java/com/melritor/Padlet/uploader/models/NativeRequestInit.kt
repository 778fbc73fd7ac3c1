/*
 * Describes one native request for serialization: its id, an optional method and headers, a body,
 * and whether progress should be observed.
 */
package com.melritor.padlet.uploader.models

import com.melritor.padlet.foundation.serialization.annotations.ReactUndefined
import kotlinx.serialization.Serializable

/**
 * Headers and body are encoded by their own serializers instead of generated ones.
 */
@Serializable
public data class NativeRequestInit(
    public val requestId: String,
    @ReactUndefined
    public val method: NativeRequestMethod?,
    @ReactUndefined
    @Serializable(with = NativeHeadersSerializer::class)
    public val headers: NativeHeaders?,
    @ReactUndefined
    @Serializable(with = NativeBodySerializer::class)
    public val body: NativeBody,
    public val observeProgress: Boolean,
)
