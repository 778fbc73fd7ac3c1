/*
 * Sealed base of the serialization errors, passing null as BaseReactError's third argument.
 */
package com.melritor.padlet.foundation.serialization

import com.melritor.padlet.foundation.promise.BaseReactError

sealed class ReactSerializationError(code: String, message: String)
  : BaseReactError(code, message, null)
