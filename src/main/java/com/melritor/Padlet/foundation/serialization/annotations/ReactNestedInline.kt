package com.melritor.padlet.foundation.serialization.annotations

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialInfo

/**
 * Marks a property whose serialized fields are merged into the parent's map instead of being
 * nested under the property's own key.
 */
@OptIn(ExperimentalSerializationApi::class)
@SerialInfo
@Target(AnnotationTarget.PROPERTY)
internal annotation class ReactNestedInline
