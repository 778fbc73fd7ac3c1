/*
 * Declares a processor contract that can be connected to an Input, with the connection returned as
 * a Closeable. An Input reports Boolean results to a subscribed Consumer for an optional
 * Requirements value. Requirements is a sealed choice between one media item and several items to
 * pick from. Each holds a non-empty set of MediaType values and compares by that set.
 */
package com.belrorix.camerakit

import com.belrorix.camerakit.common.Consumer

import java.io.Closeable

interface MediaProcessor : Processor {

    fun connectInput(input: Input): Closeable

    interface Input {

        abstract class Result

        /**
         * requirements is nullable, so a subscriber may pass null instead of a Requirements value.
         */
        fun subscribeTo(requirements: Requirements?, consumer: Consumer<Boolean>): Closeable

        sealed class Requirements {

            sealed class MediaType {

                sealed class Images : MediaType() {
                    /**
                     * Each MediaType leaf is an object, so it has a single instance and compares
                     * by identity inside the sets.
                     */
                    object WithFace : Images()
                    object Original : Images()
                }

                sealed class Videos : MediaType() {
                    object Original : Videos()
                }

                /**
                 * AllOriginal extends MediaType directly, so it belongs to neither the Images nor
                 * the Videos branch.
                 */
                object AllOriginal : MediaType()
            }

            class SingleMediaItem(val mediaTypes: Set<MediaType>) : Requirements() {
                init {
                    // An empty set is rejected at construction, so SingleMediaItem(emptySet())
                    // throws IllegalArgumentException.
                    if (mediaTypes.isEmpty()) {
                        throw IllegalArgumentException("Media types cannot be empty.")
                    }
                }

                /**
                 * Kotlin runs initializers in declaration order, so the emptiness check above has
                 * already passed and next() always finds an element.
                 */
                private val mediaType = mediaTypes.iterator().next()

                override fun equals(other: Any?): Boolean {
                    if (this === other) return true
                    // Because this compares the exact class, a MultipleMediaItemsToPickFrom
                    // holding the same set is never equal to this object.
                    if (other?.javaClass != SingleMediaItem::class.java) return false

                    other as SingleMediaItem

                    // Set equality ignores order, so sets of {Original, WithFace} and {WithFace,
                    // Original} compare equal.
                    if (mediaTypes != other.mediaTypes) return false

                    return true
                }

                /**
                 * The hash comes from the same set that equals compares, so equal requirements
                 * always produce equal hashes.
                 */
                override fun hashCode(): Int = mediaTypes.hashCode()

                override fun toString(): String = "Requirements.SingleMediaItem(mediaTypes=$mediaTypes)"
            }

            /**
             * This follows the same rules as SingleMediaItem: a non-empty set and set-based
             * equality that matches only this exact class.
             */
            class MultipleMediaItemsToPickFrom(val mediaTypes: Set<MediaType>) : Requirements() {
                init {
                    if (mediaTypes.isEmpty()) {
                        throw IllegalArgumentException("Media types cannot be empty.")
                    }
                }

                private val mediaType = mediaTypes.iterator().next()

                override fun equals(other: Any?): Boolean {
                    if (this === other) return true
                    if (other?.javaClass != MultipleMediaItemsToPickFrom::class.java) return false

                    other as MultipleMediaItemsToPickFrom

                    if (mediaTypes != other.mediaTypes) return false

                    return true
                }

                override fun hashCode(): Int = mediaTypes.hashCode()

                override fun toString(): String = "Requirements.MultipleMediaItemsToPickFrom(mediaTypes=$mediaTypes)"
            }
        }
    }
}
