/*
 * Turns an OkHttp response into a serializable record of its status code, its headers wrapped in
 * NativeHeaders, and its body as a ReactValue. The public constructor calls the companion's parse
 * extension. That extension reads the body once and bundles the three values into InitParams,
 * which a private constructor unpacks into the primary one. Bodies treated as JSON become nested
 * ReactMap and ReactArray trees through the two recursive converters at the end of the file. Other
 * bodies, and JSON bodies that fail to parse, stay a ReactString, and a missing body becomes
 * ReactNull.
 */
package com.melritor.padlet.uploader.models

import com.melritor.padlet.foundation.serialization.ReactArray
import com.melritor.padlet.foundation.serialization.ReactBoolean
import com.melritor.padlet.foundation.serialization.ReactDouble
import com.melritor.padlet.foundation.serialization.ReactInt
import com.melritor.padlet.foundation.serialization.ReactMap
import com.melritor.padlet.foundation.serialization.ReactNull
import com.melritor.padlet.foundation.serialization.ReactString
import com.melritor.padlet.foundation.serialization.ReactValue
import com.melritor.padlet.foundation.serialization.ReactValueSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okhttp3.MediaType
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Serializable
data class NativeResponse(
    @SerialName("status")
    val statusCode: Int,
    @Serializable(with = NativeHeadersSerializer::class)
    val headers: NativeHeaders,
    @Serializable(with = ReactValueSerializer::class)
    val data: ReactValue
) {
    /**
     * A secondary constructor may delegate only through one expression, so this holder lets parse
     * compute all three values first and hand them over together.
     */
    private data class InitParams(
        val statusCode: Int,
        val headers: NativeHeaders,
        val data: ReactValue
    )

    constructor(response: Response) : this(response.parse())

    private constructor(params: InitParams) : this(params.statusCode, params.headers, params.data)

    private companion object {
        fun Response.parse(): InitParams =
            InitParams(
                statusCode = this.code,
                headers = NativeHeaders(this.headers),
                data = body?.let {
                    // The body text is read once into this local, because the same text is needed
                    // by both the JSON attempt and the string fallbacks below.
                    val string = it.string()
                    val contentType: MediaType? = it.contentType()
                    // The type and subtype are compared, so a content type carrying parameters such
                    // as a charset still counts as JSON; otherwise the Accept check decides.
                    if (contentType?.let { "${it.type}/${it.subtype}" } == "application/json" ||
                        request.header("Accept") == "application/json"
                    ) {
                        // A body labelled as JSON that is neither an object nor an array, such as
                        // "ok" or a bare 42, falls back to its raw text as a ReactString.
                        string.parseJsonToReactValue() ?: ReactString(string)
                    } else {
                        ReactString(string)
                    }
                } ?: ReactNull
            )

        // Tries a JSON object first, then a JSON array; null if neither parses.
        private fun String.parseJsonToReactValue(): ReactValue? {
            return try {
                JSONObject(this).toReactValue()
            } catch (e: JSONException) {
                return try {
                    JSONArray(this).toReactValue()
                } catch (e: JSONException) {
                    null
                }
            }
        }
    }
}
private fun JSONObject.toReactValue(): ReactMap {
    val map = ReactMap()
    keys().forEach { key: String ->
        val value = get(key)
        // Only numbers that org.json yields as Int or Double get numeric wrappers. A value such as
        // 3000000000, which does not fit an Int, reaches the else branch and becomes
        // ReactString("3000000000").
        val reactValue: ReactValue = when (value) {
            JSONObject.NULL -> ReactNull
            is Boolean -> ReactBoolean(value)
            is String -> ReactString(value)
            is Int -> ReactInt(value)
            is Double -> ReactDouble(value)
            is JSONObject -> value.toReactValue()
            is JSONArray -> value.toReactValue()
            else -> ReactString(value.toString())
        }
        map[key] = reactValue
    }
    return map
}

private fun JSONArray.toReactValue(): ReactArray {
    val reactArray = ReactArray()
    for (i in 0 until this.length()) {
        val value = this[i]
        // The mapping matches the object converter, and a JSON null element becomes ReactNull, so
        // every index keeps its position.
        val reactValue: ReactValue = when (value) {
            JSONObject.NULL -> ReactNull
            is Boolean -> ReactBoolean(value)
            is String -> ReactString(value)
            is Int -> ReactInt(value)
            is Double -> ReactDouble(value)
            is JSONObject -> value.toReactValue()
            is JSONArray -> value.toReactValue()
            else -> ReactString(value.toString())
        }
        reactArray.add(reactValue)
    }
    return reactArray
}
