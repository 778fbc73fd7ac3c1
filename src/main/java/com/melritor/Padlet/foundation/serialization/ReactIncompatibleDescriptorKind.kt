/*
 * Reports, under code incompatible_type, that expectedType can't be decoded from actualSerialKind;
 * data-class equality compares those two fields.
 */
package com.melritor.padlet.foundation.serialization

import com.melritor.padlet.foundation.promise.ReactError
import kotlinx.serialization.descriptors.SerialKind

@ReactError(name = "NativeSerializationError")
public data class ReactIncompatibleDescriptorKind(
  private val expectedType: Class<*>,
  private val actualSerialKind: SerialKind
) : ReactSerializationError(
  "incompatible_type",
  "Unable to decode $expectedType from $actualSerialKind"
)
