/*
 * Reports an invalid_value error with a caller-given message and keeps the value in a private
 * field.
 */
package com.melritor.padlet.foundation.serialization

import com.melritor.padlet.foundation.promise.ReactError

@ReactError(name = "NativeSerializationError")
public class ReactInvalidValueError(
  private val value: Any?,
  message: String
) : ReactSerializationError("invalid_value", message)
