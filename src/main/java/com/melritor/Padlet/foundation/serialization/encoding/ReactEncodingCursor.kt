/*
 * Builds a ReactValue tree from kotlinx.serialization encoding calls by holding one CursorValue
 * per cursor. A new cursor starts empty and takes a single value, while beginCollection and
 * beginStructure first store a fresh ReactArray or ReactMap into this cursor and then return a
 * child cursor wrapping that same container instance, so the child's later puts and merges land
 * inside this cursor's value. The keyed encodeReactValue then places each element by the child's
 * kind: by position for lists, by element name for classes, by paired indices for maps and by
 * discriminator handling for sealed classes.
 */
package com.melritor.padlet.foundation.serialization.encoding

import com.melritor.padlet.foundation.serialization.ReactArray
import com.melritor.padlet.foundation.serialization.ReactFactory
import com.melritor.padlet.foundation.serialization.ReactInvalidValueError
import com.melritor.padlet.foundation.serialization.ReactMap
import com.melritor.padlet.foundation.serialization.ReactNull
import com.melritor.padlet.foundation.serialization.ReactUnknownError
import com.melritor.padlet.foundation.serialization.ReactValue
import com.melritor.padlet.foundation.serialization.annotations.ReactClassDiscriminator
import com.melritor.padlet.foundation.serialization.annotations.ReactNestedInline

import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind

/**
 * Stateful structure used for encoding a ReactValue from a Kotlin object
 */
internal class ReactEncodingCursor private constructor(
    private val factory: ReactFactory,
    private var cursorValue: CursorValue,
) {
    /**
     * Starts with no value, so reactValue yields ReactNull until something is encoded.
     */
    constructor(factory: ReactFactory) : this(factory, CursorValue.EmptyCursorValue)

    /**
     * Reads back whatever container or single value this cursor holds; for nested cursors this is
     * the same instance stored in the parent.
     */
    val reactValue: ReactValue
        get() = when (val value = cursorValue) {
            is CursorValue.EmptyCursorValue -> ReactNull
            is CursorValue.SingletonCursorValue -> value.value
            is CursorValue.ListCursorValue -> value.value
            is CursorValue.MapCursorValue -> value.value
            is CursorValue.ClassCursorValue -> value.value
            is CursorValue.SealedClassCursorValue -> value.value
        }

    /**
     * Only an empty or singleton cursor accepts an unkeyed value, and a second call replaces the
     * first, so the last write wins.
     */
    fun encodeReactValue(value: ReactValue) = when (val current = cursorValue) {
        is CursorValue.EmptyCursorValue -> {
            cursorValue = CursorValue.SingletonCursorValue(value)
        }
        is CursorValue.SingletonCursorValue -> {
            cursorValue = CursorValue.SingletonCursorValue(value)
        }
        else -> throw ReactInvalidValueError(
            cursorValue,
            "$current cannot be used to encode a single value",
        )
    }

    /**
     * Places one element of the structure this cursor was opened for; an empty or singleton cursor
     * has no keys and throws ReactInvalidValueError.
     */
    fun encodeReactValue(value: ReactValue, descriptor: SerialDescriptor, index: Int) =
        when (val current = cursorValue) {
            is CursorValue.ListCursorValue -> {
                // Grows the array first so an index past the current end, such as 3 on a
                // one-element array, can be set.
                current.value.ensureSize(index + 1)
                current.value.set(index, value)
            }
            is CursorValue.ClassCursorValue -> {
                val annotations = descriptor.getElementAnnotations(index)
                // A ReactNestedInline element is flattened into the parent map only when it
                // encoded to a map; any other value under that annotation is stored under its
                // element name.
                val shouldMerge =
                    annotations.any { it is ReactNestedInline } && value is ReactMap
                if (shouldMerge) {
                    current.value.merge(value)
                } else {
                    current.value.put(descriptor.getElementName(index), value)
                }
            }
            is CursorValue.MapCursorValue -> {
                // Map descriptors number entries as key then value, so index 4 is the key and
                // index 5 the value of entry 2; the key is held in pendingKeys until its value
                // arrives.
                if (index % 2 == 0) {
                    // Keys are stringified from their native value, so distinct keys with the same
                    // text overwrite each other.
                    current.pendingKeys.put(index / 2, "${value.toNativeValue(factory)}")
                } else {
                    // A value with no pending key for its entry throws ReactUnknownError.
                    current.value.put(current.pendingKeys.remove(index / 2) ?: throw ReactUnknownError, value)
                }
            }
            is CursorValue.SealedClassCursorValue -> {
                // This is specifically for handling sealed classes and their discriminator {type:[name]}
                val shouldMergeType =
                    descriptor.getElementName(index) == "type" &&
                        descriptor.getElementDescriptor(index).kind == PrimitiveKind.STRING

                // The discriminator key comes from a ReactClassDiscriminator annotation on the
                // class named by serialName, falling back to "type" when that class cannot be
                // loaded or has no such annotation.
                if (shouldMergeType) {
                    val discriminator =
                        try {
                            Class.forName(descriptor.serialName).annotations.mapNotNull { it as? ReactClassDiscriminator }.firstOrNull()
                                ?.key
                        } catch (e: ClassNotFoundException) {
                            null
                        } ?: "type"

                    current.value.put(discriminator, value)
                } else if (value is ReactMap) {
                    current.value.merge(value)
                } else {
                    current.value.put(descriptor.getElementName(index), value)
                }
            }
            else -> throw ReactInvalidValueError(
                cursorValue,
                "$current cannot be used to encode keyed values",
            )
        }

    /**
     * Calls the single-value encodeReactValue, so this cursor must be empty or singleton or it
     * throws; both LIST and CLASS kinds are backed by an array.
     */
    fun beginCollection(descriptor: SerialDescriptor) =
        when (descriptor.kind) {
            is StructureKind.LIST, is StructureKind.CLASS -> {
                val array = ReactArray()
                encodeReactValue(array)
                ReactEncodingCursor(factory, CursorValue.ListCursorValue(array))
            }
            is StructureKind.MAP -> {
                val map = ReactMap()
                encodeReactValue(map)
                ReactEncodingCursor(factory, CursorValue.MapCursorValue(map))
            }
            else -> throw ReactInvalidValueError(
                descriptor.kind,
                "${descriptor.kind} is not a supported kind for collections",
            )
        }

    fun beginStructure(descriptor: SerialDescriptor) =
        when (descriptor.kind) {
            is StructureKind.CLASS -> {
                val map = ReactMap()
                encodeReactValue(map)
                ReactEncodingCursor(factory, CursorValue.ClassCursorValue(map))
            }
            is StructureKind.OBJECT -> {
                // An object is stored nowhere in this cursor, so its fields are never attached to
                // the result.
                ReactEncodingCursor(factory, CursorValue.EmptyCursorValue)
            }
            is PolymorphicKind.SEALED -> {
                val map = ReactMap()
                encodeReactValue(map)
                ReactEncodingCursor(factory, CursorValue.SealedClassCursorValue(map))
            }
            else -> throw ReactInvalidValueError(
                descriptor.kind,
                "${descriptor.kind} is not a supported kind for structures",
            )
        }

    /**
     * Each variant records which kind of container the cursor writes into, which decides how keyed
     * encodes are placed.
     */
    private sealed class CursorValue {
        object EmptyCursorValue : CursorValue()
        data class SingletonCursorValue(val value: ReactValue) : CursorValue()
        data class ListCursorValue(val value: ReactArray) : CursorValue()
        /**
         * pendingKeys maps entry number, index / 2, to a key still waiting for its value.
         */
        data class MapCursorValue(
            val value: ReactMap,
            val pendingKeys: MutableMap<Int, String> = mutableMapOf(),
        ) : CursorValue()

        data class ClassCursorValue(val value: ReactMap) : CursorValue()
        data class SealedClassCursorValue(val value: ReactMap) : CursorValue()
    }
}
