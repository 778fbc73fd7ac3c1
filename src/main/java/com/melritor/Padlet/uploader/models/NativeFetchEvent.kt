/*
 * Models the events a native fetch reports, each carrying the requestId it belongs to and a
 * constant eventName. Success, Failure and Progress also serialize their data under the key
 * "payload". Failure and Progress encode that payload through private serializers that first
 * convert the value into a surrogate data class. As a result, the payload is written as a JSON
 * object rather than a raw exception or number. eventName is marked Transient, so it is left out
 * of the encoded data and must be read from the object itself.
 */
package com.melritor.padlet.uploader.models

import com.melritor.padlet.foundation.promise.BaseReactError
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/***
 * Native events that emit with NativeFetchEvent serialized data
 * with their respective events
 **/
sealed class NativeFetchEvent {
    /**
     * Every subclass fixes this to a string constant, and it never appears in serialized output.
     */
    abstract val eventName: String

    // Success event
    @Serializable
    data class Success(
        val requestId: String,
        @SerialName("payload")
        val response: NativeResponse
    ): NativeFetchEvent() {
        @Transient
        override val eventName = "RequestSucceeded"
    }

    // Failure event
    @Serializable
    data class Failure(
        val requestId: String,
        @SerialName("payload")
        @Serializable(with = ErrorSerializer::class)
        val error: Exception
    ): NativeFetchEvent() {
        @Transient
        override val eventName = "RequestFailed"

        /**
         * Fixes the failure payload shape to three strings under the keys error, errorCode and
         * errorStackTrace.
         */
        @Serializable
        private data class ErrorSurrogate(
            @SerialName("error")
            val message: String,
            @SerialName("errorCode")
            val code: String,
            @SerialName("errorStackTrace")
            val stackTrace: String
        ) {
            companion object {
                fun from(error: Exception): ErrorSurrogate {
                    // BaseReactError supplies its own message and code. For any other exception,
                    // the message falls back to toString() when localizedMessage is null, and the
                    // code is the class's canonical name. For example, a message-less
                    // IllegalStateException yields "java.lang.IllegalStateException" for both.
                    val (message, code) = if (error is BaseReactError) {
                        error.message to error.code
                    } else {
                        val localizedMessage = error.localizedMessage ?: error.toString()
                        // canonicalName is null for anonymous or local classes, so those get
                        // "UnknownError".
                        localizedMessage to (error::class.java.canonicalName ?: "UnknownError")
                    }
                    return ErrorSurrogate(
                        message = message,
                        code = code,
                        stackTrace = error.stackTraceToString()
                    )
                }
            }
        }

        private object ErrorSerializer : KSerializer<Exception> {
            /**
             * Reuses the surrogate's descriptor so the declared schema matches what serialize
             * actually writes.
             */
            override val descriptor: SerialDescriptor = ErrorSurrogate.serializer().descriptor

            override fun serialize(encoder: Encoder, value: Exception) {
                val surrogate = ErrorSurrogate.from(value)
                encoder.encodeSerializableValue(ErrorSurrogate.serializer(), surrogate)
            }

            override fun deserialize(decoder: Decoder): Exception {
                TODO("Unavailable")
            }
        }
    }

    // Progress event
    @Serializable
    data class Progress(
        val requestId: String,
        @SerialName("payload")
        @Serializable(with = ProgressSerializer::class)
        val progress: Float
    ): NativeFetchEvent() {
        @Transient
        override val eventName = "RequestProgress"

        @Serializable
        private data class ProgressSurrogate(
            @SerialName("progress")
            val value: Float
        )

        /**
         * Wraps the float so a progress of 0.5 encodes as {"progress":0.5} instead of a bare 0.5.
         */
        private object ProgressSerializer: KSerializer<Float> {
            override val descriptor: SerialDescriptor = ProgressSurrogate.serializer().descriptor

            override fun serialize(encoder: Encoder, value: Float) {
                val surrogate = ProgressSurrogate(value)
                encoder.encodeSerializableValue(ProgressSurrogate.serializer(), surrogate)
            }

            override fun deserialize(decoder: Decoder): Float {
                // Expects the same wrapped object shape that serialize produces.
                val surrogate = decoder.decodeSerializableValue(ProgressSurrogate.serializer())
                return surrogate.value
            }
        }
    }

    /**
     * Carries no payload, so only requestId is encoded.
     */
    @Serializable
    data class Abort(
        val requestId: String
    ): NativeFetchEvent() {
        @Transient
        override val eventName = "RequestAborted"
    }
}
