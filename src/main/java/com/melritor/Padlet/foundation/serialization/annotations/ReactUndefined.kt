/*
 * Declares a property marker, kept in descriptors via @SerialInfo, that makes ReactEncoder leave
 * null values out.
 */
package com.melritor.padlet.foundation.serialization.annotations

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialInfo

@OptIn(ExperimentalSerializationApi::class)
@SerialInfo
@Target(AnnotationTarget.PROPERTY)
internal annotation class ReactUndefined
