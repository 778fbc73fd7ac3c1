/*
 * Declares a class-level annotation that holds a single string key.
 */
package com.melritor.padlet.foundation.serialization.annotations

@Target(AnnotationTarget.CLASS)
internal annotation class ReactClassDiscriminator(
    val key: String
)
