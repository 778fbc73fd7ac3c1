package com.melritor.padlet.foundation.serialization.annotations

/**
 * Declares no explicit targets; its use is read from element annotations elsewhere.
 */
@Target(*[])
internal annotation class ReactNestedInline
