/*
 * Adds a Promise helper that resolves with a ReactValue after converting it through
 * DefaultReactFactory into a bridge-native value.
 */
package com.melritor.padlet.foundation.promise

import com.facebook.react.bridge.Promise
import com.melritor.padlet.foundation.serialization.DefaultReactFactory
import com.melritor.padlet.foundation.serialization.ReactValue

/**
 * Resolves this promise with a [ReactValue].
 */
public fun Promise.resolveReactValue(value: ReactValue) {
    resolve(value.toNativeValue(DefaultReactFactory))
}
