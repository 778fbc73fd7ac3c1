/*
 * Extends Decoder with the ReadableType of the next bridge value and the raw value under the
 * cursor.
 */
package com.melritor.padlet.foundation.serialization.decoding

import com.facebook.react.bridge.ReadableType
import kotlinx.serialization.encoding.Decoder

internal interface ReactTypeDecoder : Decoder {
    fun decodeType(): ReadableType

    val currentValue: Any?
}
