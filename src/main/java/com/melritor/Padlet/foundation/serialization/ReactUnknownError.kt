/*
 * Stateless singleton error that the serializers here throw when the decoder is not a
 * ReactTypeDecoder.
 */
package com.melritor.padlet.foundation.serialization

import com.melritor.padlet.foundation.promise.ReactError

@ReactError(name = "NativeSerializationError")
object ReactUnknownError : ReactSerializationError("unknown", "Unknown serialization error")
