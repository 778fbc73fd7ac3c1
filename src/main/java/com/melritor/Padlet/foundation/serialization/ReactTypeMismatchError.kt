/*
 * Error carrying the expected class and the actual value, both shown in its message under code
 * type_mismatch.
 */
package com.melritor.padlet.foundation.serialization

import com.melritor.padlet.foundation.promise.ReactError

@ReactError(name = "NativeSerializationError")
data class ReactTypeMismatchError(
  private val expectedType: Class<out Any?>,
  private val actualValue: Any?
) : ReactSerializationError("type_mismatch", "Expected a value of type $expectedType, got $actualValue instead")
