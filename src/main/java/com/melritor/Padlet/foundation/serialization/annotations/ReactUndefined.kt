package com.melritor.padlet.foundation.serialization.annotations

/**
 * When a nullable element carrying this is null, the encoder omits it entirely.
 */
@Target(*[])
internal annotation class ReactUndefined
