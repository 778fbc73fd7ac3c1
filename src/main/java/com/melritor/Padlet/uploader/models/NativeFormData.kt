/*
 * Holds form entries as an ordered list of string-keyed tuples, each carrying a polymorphic value
 * that serializes under the name "string" for text or "file" for a NativeFile with an optional
 * file name.
 */
package com.melritor.padlet.uploader.models

import com.melritor.padlet.foundation.serialization.annotations.ReactUndefined
import com.melritor.padlet.foundation.serialization.utilities.Tuple
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NativeFormData(
    val formData: List<Tuple<String, Value>>,
) {
    @Serializable
    sealed class Value {
        /**
         * The text content serializes under the key "value" rather than its Kotlin property name.
         */
        @Serializable
        @SerialName("string")
        data class Text(
            @SerialName("value")
            val content: String,
        ) : Value()

        @Serializable
        @SerialName("file")
        data class File(
            val file: NativeFile,
            @ReactUndefined
            val fileName: String? = null,
        ) : Value()
    }
}
