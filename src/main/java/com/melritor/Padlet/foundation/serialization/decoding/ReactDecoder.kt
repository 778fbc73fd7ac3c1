/*
 * Reads React bridge values into Kotlin objects by adapting kotlinx.serialization's Decoder and
 * CompositeDecoder onto a ReactDecodingCursor, which does the actual reading. Top-level reads use
 * the cursor's decodeNext* methods, and element reads pass the element index to its per-index
 * methods. beginStructure wraps a child cursor in a new decoder, so each nested object or list
 * gets its own decoder. Narrower numeric types are read as Int and converted, Float goes through
 * Double, and Char takes the first character of a string.
 */
package com.melritor.padlet.foundation.serialization.decoding

import com.facebook.react.bridge.ReadableType
import com.melritor.padlet.foundation.serialization.ReactInvalidValueError
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule

internal class ReactDecoder(private val cursor: ReactDecodingCursor) : Decoder, CompositeDecoder, ReactTypeDecoder {

    companion object {
        /**
         * Entry point that builds a cursor over a raw bridge value and the descriptor of the type
         * being read.
         */
        fun for_(value: Any?, descriptor: SerialDescriptor): ReactDecoder =
            ReactDecoder(ReactDecodingCursor.for_(value, descriptor))
    }

    /**
     * With an empty module, contextual and polymorphic serializers registered elsewhere cannot be
     * resolved by this decoder.
     */
    override val serializersModule: SerializersModule = EmptySerializersModule

    /**
     * Exposes the raw bridge value through ReactTypeDecoder, so custom serializers can inspect it
     * directly.
     */
    override val currentValue: Any?
        get() = cursor.currentValue

    override fun decodeBooleanElement(descriptor: SerialDescriptor, index: Int): Boolean = cursor.decodeBooleanValue(index)
    /**
     * Narrowing is done by toByte truncation, so an incoming 300 becomes 44.
     */
    override fun decodeByteElement(descriptor: SerialDescriptor, index: Int): Byte = decodeIntElement(descriptor, index).toByte()
    /**
     * first() throws NoSuchElementException on an empty string, and any characters after the first
     * are dropped.
     */
    override fun decodeCharElement(descriptor: SerialDescriptor, index: Int): Char = decodeStringElement(descriptor, index).first()
    override fun decodeElementIndex(descriptor: SerialDescriptor): Int = cursor.decodeElementIndex()
    override fun decodeDoubleElement(descriptor: SerialDescriptor, index: Int): Double = cursor.decodeDoubleValue(index)
    override fun decodeFloatElement(descriptor: SerialDescriptor, index: Int): Float = decodeDoubleElement(descriptor, index).toFloat()
    override fun decodeIntElement(descriptor: SerialDescriptor, index: Int): Int = cursor.decodeIntValue(index)
    override fun decodeShortElement(descriptor: SerialDescriptor, index: Int): Short = decodeIntElement(descriptor, index).toShort()
    override fun decodeLongElement(descriptor: SerialDescriptor, index: Int): Long = decodeIntElement(descriptor, index).toLong()
    /**
     * previousValue is ignored, and the null check is left to the cursor.
     */
    override fun <T : Any> decodeNullableSerializableElement(
        descriptor: SerialDescriptor,
        index: Int,
        deserializer: DeserializationStrategy<T?>,
        previousValue: T?
    ): T? = cursor.decodeNullableSerializableElement(index, deserializer)

    override fun <T> decodeSerializableElement(
        descriptor: SerialDescriptor,
        index: Int,
        deserializer: DeserializationStrategy<T>,
        previousValue: T?
    ): T = cursor.decodeSerializableElement(index, deserializer)
    override fun decodeStringElement(descriptor: SerialDescriptor, index: Int): String = cursor.decodeStringValue(index)
    /**
     * Each nested structure gets a fresh decoder over a child cursor, which keeps the parent's
     * position separate.
     */
    override fun beginStructure(descriptor: SerialDescriptor): CompositeDecoder = ReactDecoder(cursor.beginStructure(descriptor))
    /**
     * Nothing is finalized here, because the child decoder is simply dropped after the structure
     * is read.
     */
    override fun endStructure(descriptor: SerialDescriptor) = Unit

    /**
     * An inline class is read as its underlying value, through this decoder.
     */
    override fun decodeInline(descriptor: SerialDescriptor): Decoder = this

    /**
     * An inline element is read through a child decoder over that element, like any other element.
     */
    override fun decodeInlineElement(descriptor: SerialDescriptor, index: Int): Decoder =
        cursor.childElementDecoder(index)

    /**
     * Reports the bridge type of the next value, so a serializer can branch on which JavaScript
     * type arrived.
     */
    override fun decodeType(): ReadableType = cursor.decodeNextType()

    override fun decodeBoolean(): Boolean = cursor.decodeNextBooleanValue()
    override fun decodeByte(): Byte = decodeInt().toByte()
    override fun decodeChar(): Char = decodeString().first()
    override fun decodeDouble(): Double = cursor.decodeNextDoubleValue()
    /**
     * The string is matched against serial names: "red" on an enum without that name gives
     * UNKNOWN_NAME and a ReactInvalidValueError.
     */
    override fun decodeEnum(enumDescriptor: SerialDescriptor): Int = decodeString().let { string ->
        enumDescriptor.getElementIndex(string).also {
            if (it == CompositeDecoder.UNKNOWN_NAME) {
                throw ReactInvalidValueError(string, "'$string' is not a valid enum value of ${enumDescriptor.serialName}")
            }
        }
    }
    override fun decodeFloat(): Float = decodeDouble().toFloat()
    override fun decodeInt(): Int = cursor.decodeNextIntValue()
    override fun decodeLong(): Long = decodeInt().toLong()
    override fun decodeNotNullMark(): Boolean = cursor.decodeNextNotNullMark()
    /**
     * Returns null without touching the cursor, so the not-null mark from decodeNotNullMark alone
     * decides whether a value is read.
     */
    override fun decodeNull(): Nothing? = null
    override fun decodeShort(): Short = decodeInt().toShort()
    override fun decodeString(): String = cursor.decodeNextStringValue()
    /**
     * When the cursor returns true, kotlinx.serialization reads elements in index order, using
     * decodeCollectionSize instead of calling decodeElementIndex.
     */
    override fun decodeSequentially(): Boolean = cursor.decodeSequentially()
    override fun decodeCollectionSize(descriptor: SerialDescriptor): Int = cursor.decodeCollectionSize()
}
