/*
 * Lists the HTTP methods a native request may name.
 */
package com.melritor.padlet.uploader.models

import kotlinx.serialization.Serializable

@Serializable
public enum class NativeRequestMethod {
    GET, POST, PUT, PATCH, DELETE, HEAD, OPTIONS,
}
