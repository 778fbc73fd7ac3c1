/*
 * Declares a processor driven by legal prompts. An Input is asked to show a Prompt under a
 * RequestUpdate policy and reports the outcome as one Result2 through a consumer. attach hands an
 * Input to the processor and returns a Closeable.
 */
package com.belrorix.camerakit

import com.belrorix.camerakit.common.Consumer
import java.io.Closeable

interface LegalProcessor : Processor {

    /*
     * An input that drives legal processor state.
     */
    interface Input {

        /**
         * Value type compared on both id and message, so two prompts with the same id but
         * different text are unequal; hashCode mixes both as 31 * id hash + message hash.
         */
        class Prompt(val id: String, val message: String) {
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (javaClass != other?.javaClass) return false

                other as Prompt
                if (id != other.id) return false
                if (message != other.message) return false

                return true
            }

            override fun hashCode(): Int {
                var result = id.hashCode()
                result = 31 * result + message.hashCode()
                return result
            }

            override fun toString(): String {
                return "Prompt(id='$id', message='$message')"
            }

        }

        /**
         * Defines how to respond to dismissed / missing prompts.
         *
         * @see RequestUpdate.ALWAYS
         * @see RequestUpdate.NEVER
         * @see RequestUpdate.WHEN_DISMISSED_OR_MISSING
         */
        enum class RequestUpdate {
            /**
             * Never send update.
             */
            NEVER,

            /**
             * Always send update.
             */
            ALWAYS,

            /**
             * Only send update when dismissed or missing
             */
            WHEN_DISMISSED_OR_MISSING,
        }

        /**
         * Consume the prompt to show.
         *
         * @param prompt [Prompt]
         * @param requestUpdate [RequestUpdate]
         * @param result [Consumer] of the prompt [Result2].
         * @return [Closeable] once closed the prompt must be un-set.
         */
        fun show(
            prompt: Prompt,
            requestUpdate: RequestUpdate,
            result: Consumer<Result2>
        ): Closeable

        /**
         * Sealed with three singleton outcomes, so a when over Result2 is exhaustive with
         * Accepted, Dismissed and Missing. toString gives the bare name rather than the default
         * class-and-hash text.
         */
        sealed class Result2 {
            object Accepted : Result2() {
                override fun toString(): String {
                    return "Accepted"
                }
            }
            object Dismissed : Result2() {
                override fun toString(): String {
                    return "Dismissed"
                }
            }
            object Missing : Result2() {
                override fun toString(): String {
                    return "Missing"
                }
            }
        }
    }

    /**
     * Returns a Closeable for this attachment.
     */
    fun attach(input: Input): Closeable
}
