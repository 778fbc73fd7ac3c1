/*
 * Reads React Native bridge values (maps, arrays and scalars) as the source for a
 * kotlinx.serialization decoder, wrapping each value in a CursorValue that knows its React type
 * and how many element indices it yields. Decoding starts at for_, which wraps a raw value.
 * beginStructure then rebuilds the current map or array cursor against the descriptor being
 * decoded. decodeElementIndex walks indices through consumeNextIndex until DECODE_DONE, and
 * childElementDecoder hands each element to a new ReactDecoder around a fresh cursor. Maps serve
 * classes by field name, sealed hierarchies by a discriminator key read from the same map, and
 * map-kind descriptors as alternating key and value indices.
 */
package com.melritor.padlet.foundation.serialization.decoding

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.melritor.padlet.foundation.serialization.ReactInvalidValueError
import com.melritor.padlet.foundation.serialization.ReactNoValueForKeyError
import com.melritor.padlet.foundation.serialization.ReactTypeMismatchError
import com.melritor.padlet.foundation.serialization.annotations.ReactClassDiscriminator
import com.melritor.padlet.foundation.serialization.annotations.ReactNestedInline
import com.melritor.padlet.foundation.serialization.annotations.ReactUndefined
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.encoding.CompositeDecoder

/**
 * Holds one CursorValue. Its only mutable state is the index counter inside that value. The
 * constructor is private, so instances come from for_, beginStructure or childElementDecoder.
 */
class ReactDecodingCursor private constructor(private val cursorValue: CursorValue) {
    /**
     * Scalars act as one-element composites: consumeNextIndex yields 0 once and then DECODE_DONE.
     * Maps and arrays decide when they are done from their descriptor or their size.
     */
    sealed class CursorValue {
        /**
         * The raw bridge value, exposed through currentValue and included in type-mismatch errors;
         * it is null only for NullCursor.
         */
        abstract val content: Any?

        abstract val reactType: ReadableType

        /**
         * Counts the indices handed out by consumeNextIndex. Only this class can write it;
         * subclasses read it for their done checks.
         */
        protected var nextIndex = 0
            private set

        /**
         * Returns the next index and advances, or returns DECODE_DONE without advancing once
         * isDoneDecoding holds. A two-item array yields 0, then 1, then DECODE_DONE on every later
         * call.
         */
        fun consumeNextIndex(): Int =
            when {
                isDoneDecoding(nextIndex) -> CompositeDecoder.DECODE_DONE
                else -> nextIndex++
            }

        /**
         * Scalar cursors ignore the index and check nextIndex instead; map and array cursors
         * compare the index with their descriptor or size.
         */
        abstract fun isDoneDecoding(index: Int): Boolean

        /**
         * Null and numbers are accepted as well as booleans: null gives false, and any nonzero
         * number gives true, so 0.5 becomes true and 0 becomes false. Strings, maps and arrays
         * throw.
         */
        fun toBoolean(): Boolean =
            when (this) {
                is BooleanCursor -> value
                is NullCursor -> false
                is IntCursor -> value != 0
                is DoubleCursor -> value != 0.0
                else -> throw ReactTypeMismatchError(Boolean::class.java, content)
            }

        /**
         * Only a StringCursor converts; numbers and booleans are not turned into text.
         */
        fun toStringValue(): String =
            when (this) {
                is StringCursor -> value
                else -> throw ReactTypeMismatchError(String::class.java, content)
            }

        /**
         * A double goes through Kotlin's Double.toInt, which rounds toward zero, so 2.7 becomes 2
         * and -2.7 becomes -2.
         */
        fun toInt(): Int =
            when (this) {
                is IntCursor -> value
                is DoubleCursor -> value.toInt()
                else -> throw ReactTypeMismatchError(Int::class.java, content)
            }

        fun toDouble(): Double =
            when (this) {
                is IntCursor -> value.toDouble()
                is DoubleCursor -> value
                else -> throw ReactTypeMismatchError(Double::class.java, content)
            }

        /**
         * A missing key throws ReactNoValueForKeyError instead of yielding null, so absent fields
         * must be handled before this call, as MapCursor.get does for ReactUndefined fields.
         */
        fun ReadableMap.getCursorValue(
            key: String,
            valueDescriptor: SerialDescriptor,
        ): CursorValue {
            if (!hasKey(key)) {
                throw ReactNoValueForKeyError(key, this)
            }
            return when (this.getType(key)) {
                ReadableType.Null -> NullCursor()
                ReadableType.Boolean -> BooleanCursor(this.getBoolean(key))
                // The bridge has a single number type. A number becomes an IntCursor only when its
                // int reading converts back to the same double: 3.0 gives IntCursor(3), while 2.5
                // can never equal an integral double and gives DoubleCursor(2.5).
                ReadableType.Number -> {
                    val intValue = this.getInt(key)
                    val doubleValue = this.getDouble(key)
                    if (intValue.toDouble() == doubleValue) {
                        IntCursor(intValue)
                    } else {
                        DoubleCursor(doubleValue)
                    }
                }
                // A null string from the bridge is read as an empty string, not as null.
                ReadableType.String -> StringCursor(this.getString(key) ?: "")
                // If the nested map or array reads as null, the whole function returns NullCursor.
                // Otherwise the nested cursor keeps the element's descriptor until beginStructure
                // rebuilds it.
                ReadableType.Map ->
                    MapCursor(this.getMap(key) ?: return NullCursor(), valueDescriptor)
                ReadableType.Array ->
                    ArrayCursor(this.getArray(key) ?: return NullCursor(), valueDescriptor)
            }
        }

        /**
         * Performs the same conversion as the map version, keyed by position. An index at or past
         * the end throws ArrayIndexOutOfBoundsException.
         */
        fun ReadableArray.getCursorValue(
            index: Int,
            valueDescriptor: SerialDescriptor,
        ): CursorValue {
            if (index >= this.size()) {
                throw ArrayIndexOutOfBoundsException(index)
            }
            return when (this.getType(index)) {
                ReadableType.Null -> NullCursor()
                ReadableType.Boolean -> BooleanCursor(this.getBoolean(index))
                ReadableType.Number -> {
                    val intValue = this.getInt(index)
                    val doubleValue = this.getDouble(index)
                    if (intValue.toDouble() == doubleValue) {
                        IntCursor(intValue)
                    } else {
                        DoubleCursor(doubleValue)
                    }
                }
                ReadableType.String -> StringCursor(this.getString(index) ?: "")
                ReadableType.Map ->
                    MapCursor(this.getMap(index) ?: return NullCursor(), valueDescriptor)
                ReadableType.Array ->
                    ArrayCursor(this.getArray(index) ?: return NullCursor(), valueDescriptor)
            }
        }

        /**
         * Stands for a bridge null, a null nested value or a missing ReactUndefined field. Like
         * the other scalars, it yields index 0 once.
         */
        class NullCursor : CursorValue() {
            override val content: Any? = null

            override val reactType: ReadableType = ReadableType.Null

            override fun isDoneDecoding(index: Int): Boolean = nextIndex > 0
        }

        data class BooleanCursor(val value: Boolean) : CursorValue() {
            override val content: Boolean = value

            override val reactType: ReadableType = ReadableType.Boolean

            override fun isDoneDecoding(index: Int): Boolean = nextIndex > 0
        }

        data class StringCursor(val value: String) : CursorValue() {
            override val content: String = value

            override val reactType: ReadableType = ReadableType.String

            override fun isDoneDecoding(index: Int): Boolean = nextIndex > 0
        }

        data class IntCursor(val value: Int) : CursorValue() {
            override val content: Int = value

            override val reactType: ReadableType = ReadableType.Number

            override fun isDoneDecoding(index: Int): Boolean = nextIndex > 0
        }

        data class DoubleCursor(val value: Double) : CursorValue() {
            override val content: Double = value

            override val reactType: ReadableType = ReadableType.Number

            override fun isDoneDecoding(index: Int): Boolean = nextIndex > 0
        }

        /**
         * Serves a ReadableMap as a class, a sealed hierarchy or a key-value map, depending on the
         * descriptor's kind. The same map may be wrapped again with other descriptors by
         * beginStructure or for sealed and nested-inline fields.
         */
        class MapCursor(
            val map: ReadableMap,
            private val descriptor: SerialDescriptor,
        ) : CursorValue() {
            override val content: ReadableMap = map

            /**
             * Keys need enumerating only for map-kind descriptors, whose indices are positional;
             * classes look up keys by element name.
             */
            private var keyProvider =
                when (descriptor.kind) {
                    StructureKind.MAP -> MapKeyProvider(map)
                    else -> null
                }

            override val reactType: ReadableType = ReadableType.Map

            /**
             * Classes and sealed types finish after the descriptor's element count, whether or not
             * their keys are present. In a map each key takes two indices: with keys a and b, the
             * cursor yields 0 to 3 and stops at 4 because key slot 2 does not exist. Other kinds
             * finish at once.
             */
            override fun isDoneDecoding(index: Int): Boolean {
                return when (descriptor.kind) {
                    StructureKind.CLASS, PolymorphicKind.SEALED ->
                        index >= descriptor.elementsCount
                    StructureKind.MAP -> keyProvider?.containsIndex(index / 2) != true
                    else -> true
                }
            }

            fun get(index: Int): CursorValue {
                return when (descriptor.kind) {
                    // An even index gives the key itself as a string, and an odd index gives the
                    // value under that key; index 3 reads the value of the second key. A key slot
                    // past the end throws from MapKeyProvider.get.
                    StructureKind.MAP ->
                        keyProvider?.get(index / 2)?.let { key ->
                            if (index % 2 == 0) {
                                return@let StringCursor(key)
                            } else {
                                return@let map.getCursorValue(
                                    key,
                                    descriptor.getElementDescriptor(index),
                                )
                            }
                        } ?: NullCursor()
                    StructureKind.CLASS -> {
                        // A missing field becomes null only when it is marked ReactUndefined. A
                        // present key is read normally whatever its annotations, and a missing key
                        // without the mark throws ReactNoValueForKeyError.
                        val elementAnnotations = descriptor.getElementAnnotations(index)
                        if (
                            !map.hasKey(descriptor.getElementName(index)) &&
                                elementAnnotations.any { it is ReactUndefined }
                        ) {
                            NullCursor()
                        } else if (elementAnnotations.any { it is ReactNestedInline }) {
                            // Fields with @ReactNestedInline annotation should be decoded
                            // inline.
                            this
                        } else {
                            map.getCursorValue(
                                descriptor.getElementName(index),
                                descriptor.getElementDescriptor(index),
                            )
                        }
                    }
                    // The element named type and the element named value are both read from this
                    // one map, so a subtype's fields sit beside the discriminator rather than in a
                    // nested object. Any other element name gives NullCursor.
                    PolymorphicKind.SEALED -> {
                        when {
                            descriptor.getElementName(index) == "type" -> {
                                // The discriminator key comes from a ReactClassDiscriminator
                                // annotation on the class whose name equals the serial name. If no
                                // such class can be found, or it lacks the annotation, the key
                                // falls back to type.
                                val discriminator =
                                    try {
                                        Class.forName(descriptor.serialName)
                                            .annotations
                                            .filterIsInstance<ReactClassDiscriminator>()
                                            .firstOrNull()
                                            ?.key
                                    } catch (e: ClassNotFoundException) {
                                        null
                                    } ?: "type"
                                map.getCursorValue(
                                    discriminator,
                                    descriptor.getElementDescriptor(index),
                                )
                            }
                            descriptor.getElementName(index) == "value" -> {
                                // The whole map is wrapped again so that a later beginStructure
                                // with the subtype's descriptor reads the subtype's fields from
                                // it.
                                from(map, descriptor.getElementDescriptor(index))
                            }
                            else -> NullCursor()
                        }
                    }
                    else -> NullCursor()
                }
            }
        }

        /**
         * Enumerates the keys of the map lazily and keeps them in a list for the lifetime of
         * the [MapCursor], so that keys can be looked up again by index.
         */
        private class MapKeyProvider(map: ReadableMap) {
            /**
             * The iterator can be consumed only once, so keys already read are kept in
             * enumeratedKeys and earlier indices stay valid on repeated lookups.
             */
            private val keyIterator = map.keySetIterator()
            private val enumeratedKeys = mutableListOf<String>()

            /** MapKeyProvider is only created for [StructureKind.MAP] descriptors. */
            fun containsIndex(index: Int): Boolean {
                // Pulls keys only until the requested index is covered; asking for index 1 on a
                // three-key map reads two keys and leaves the third unread. Returns false once the
                // iterator runs out.
                while (enumeratedKeys.size <= index) {
                    if (keyIterator.hasNextKey()) {
                        enumeratedKeys.add(keyIterator.nextKey())
                    } else {
                        return false
                    }
                }
                return true
            }

            /**
             * Fills the list the same lazy way as containsIndex, but an index past the last key
             * throws instead of returning false.
             */
            fun get(index: Int): String? {
                while (enumeratedKeys.size <= index) {
                    if (keyIterator.hasNextKey()) {
                        enumeratedKeys.add(keyIterator.nextKey())
                    } else {
                        throw ArrayIndexOutOfBoundsException(index)
                    }
                }
                return enumeratedKeys[index]
            }
        }

        /**
         * Serves a ReadableArray either as a list or, when beginStructure accepts an array for a
         * class, as positional class fields; the descriptor gives the element descriptor for each
         * position.
         */
        data class ArrayCursor(val array: ReadableArray, private val descriptor: SerialDescriptor) :
            CursorValue() {
            override val content: ReadableArray = array

            override val reactType: ReadableType = ReadableType.Array

            /**
             * Completion depends only on the array's length, so a class read from an array yields
             * exactly as many indices as the array has items.
             */
            override fun isDoneDecoding(index: Int): Boolean = index >= array.size()

            fun get(index: Int): CursorValue =
                array.getCursorValue(index, descriptor.getElementDescriptor(index))

            fun size(): Int = array.size()
        }

        companion object {
            /**
             * Only Int and Double are accepted as numbers, so a Long or a Float throws
             * ReactInvalidValueError, as does any other unlisted type.
             */
            fun from(value: Any?, descriptor: SerialDescriptor): CursorValue =
                when (value) {
                    null -> NullCursor()
                    is Boolean -> BooleanCursor(value)
                    is ReadableMap -> MapCursor(value, descriptor)
                    is ReadableArray -> ArrayCursor(value, descriptor)
                    is String -> StringCursor(value)
                    is Int -> IntCursor(value)
                    is Double -> DoubleCursor(value)
                    else ->
                        throw ReactInvalidValueError(
                            value,
                            "Value $value is not a valid React bridge value",
                        )
                }
        }
    }

    val currentValue: Any?
        get() = cursorValue.content

    /**
     * Always the cursor's own value: the decodeNext functions convert this value itself, not one
     * of its elements.
     */
    private val nextCursorValue
        get() = cursorValue

    private fun <T> withNextCursorValue(operation: (CursorValue) -> T): T =
        operation(nextCursorValue)

    fun decodeNextType(): ReadableType = nextCursorValue.reactType

    /**
     * False only for NullCursor, which comes from a bridge null, a null nested map or array, a
     * missing ReactUndefined field, or an object read from a non-map.
     */
    fun decodeNextNotNullMark() = nextCursorValue !is CursorValue.NullCursor

    fun decodeNextBooleanValue() = withNextCursorValue(CursorValue::toBoolean)

    fun decodeNextStringValue() = withNextCursorValue(CursorValue::toStringValue)

    fun decodeNextIntValue() = withNextCursorValue(CursorValue::toInt)

    fun decodeNextDoubleValue() = withNextCursorValue(CursorValue::toDouble)

    /**
     * Maps and arrays look up the element. A scalar cursor answers only index 0, with itself,
     * which matches the single index that consumeNextIndex gives scalars.
     */
    private fun decodeCursorValue(index: Int) =
        when {
            cursorValue is CursorValue.ArrayCursor -> cursorValue.get(index)
            cursorValue is CursorValue.MapCursor -> cursorValue.get(index)
            index == 0 -> cursorValue
            else -> throw ArrayIndexOutOfBoundsException(index)
        }

    /**
     * Element reads use the same conversions as the decodeNext functions, so a number element read
     * as a boolean is true whenever it is nonzero.
     */
    fun decodeBooleanValue(index: Int) = decodeCursorValue(index).toBoolean()

    fun decodeStringValue(index: Int) = decodeCursorValue(index).toStringValue()

    fun decodeIntValue(index: Int) = decodeCursorValue(index).toInt()

    fun decodeDoubleValue(index: Int) = decodeCursorValue(index).toDouble()

    /**
     * Builds a new cursor with a fresh index counter and the given descriptor, leaving this cursor
     * unchanged. Lists need an array. Maps, classes and sealed types need a map, though a class
     * may also be read positionally from an array. Any other value or kind throws.
     */
    @OptIn(ExperimentalSerializationApi::class)
    fun beginStructure(descriptor: SerialDescriptor) =
        ReactDecodingCursor(
            when (descriptor.kind) {
                StructureKind.LIST ->
                    (cursorValue as? CursorValue.ArrayCursor)?.let { CursorValue.ArrayCursor(it.array, descriptor) }
                        ?: throw ReactTypeMismatchError(
                            ReadableArray::class.java,
                            cursorValue.content,
                        )
                StructureKind.MAP,
                StructureKind.CLASS,
                PolymorphicKind.SEALED -> {
                    (cursorValue as? CursorValue.MapCursor)?.let { CursorValue.MapCursor(it.map, descriptor) }
                        ?: cursorValue.let {
                            if (
                                descriptor.kind == StructureKind.CLASS && it is CursorValue.ArrayCursor
                            ) {
                                CursorValue.ArrayCursor(it.array, descriptor)
                            } else {
                                throw ReactTypeMismatchError(
                                    ReadableMap::class.java,
                                    cursorValue.content,
                                )
                            }
                        }
                }
                // An object read from a map is done at the first decodeElementIndex, because
                // MapCursor treats this kind as finished. Any other value becomes NullCursor.
                StructureKind.OBJECT ->
                    when (cursorValue) {
                        is CursorValue.MapCursor ->
                            CursorValue.MapCursor(cursorValue.map, descriptor)
                        else -> CursorValue.NullCursor()
                    }
                else ->
                    throw ReactInvalidValueError(
                        descriptor.kind,
                        "${descriptor.kind} is not a valid kind for decoding structures",
                    )
            },
        )

    /**
     * Advances the counter of this cursor's own value, so it must be called on the cursor returned
     * by beginStructure.
     */
    fun decodeElementIndex() = cursorValue.consumeNextIndex()

    /**
     * Each element is wrapped in a new cursor and decoder. Only map and array cursors have
     * children; calling this on a scalar throws ReactInvalidValueError.
     */
    internal fun childElementDecoder(index: Int): ReactDecoder =
        when (cursorValue) {
            is CursorValue.ArrayCursor ->
                ReactDecoder(ReactDecodingCursor(cursorValue.get(index)))
            is CursorValue.MapCursor -> ReactDecoder(ReactDecodingCursor(cursorValue.get(index)))
            else ->
                throw ReactInvalidValueError(
                    cursorValue,
                    "$cursorValue cannot be used to decode children",
                )
        }

    fun<T> decodeNullableSerializableElement(
        index: Int,
        deserializer: DeserializationStrategy<T?>,
    ): T? = childElementDecoder(index).decodeNullableSerializableValue(deserializer)

    fun<T> decodeSerializableElement(index: Int, deserializer: DeserializationStrategy<T>): T =
        childElementDecoder(index).decodeSerializableValue(deserializer)

    /**
     * True only for array cursors, including a class read from an array; for these,
     * decodeCollectionSize reports the item count.
     */
    fun decodeSequentially(): Boolean =
        when (cursorValue) {
            is CursorValue.ArrayCursor -> true
            else -> false
        }

    /**
     * In kotlinx.serialization, -1 means the size is unknown; every non-array cursor returns it.
     */
    fun decodeCollectionSize(): Int = (cursorValue as? CursorValue.ArrayCursor)?.size() ?: -1

    companion object {
        /**
         * Entry point for a raw bridge value. Map and array cursors keep the descriptor given here
         * until beginStructure rebuilds them with its own.
         */
        fun for_(value: Any?, descriptor: SerialDescriptor) =
            ReactDecodingCursor(CursorValue.from(value, descriptor))
    }
}
