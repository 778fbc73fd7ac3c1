/*
 * Turns serializable Kotlin values into ReactValue trees built through a ReactFactory, by
 * implementing kotlinx.serialization's Encoder and CompositeEncoder. Each encoder wraps a
 * ReactEncodingCursor. Top-level encode* calls store a single value on it, while element calls
 * write at a descriptor index. beginStructure and beginCollection return encoders over cursors
 * derived from this one. encodeSerializableElement encodes each element with its own fresh
 * encoder, then attaches that encoder's reactValue to the parent at the element index. Callers
 * read reactValue once encodeSerializableValue has finished.
 */
package com.melritor.padlet.foundation.serialization.encoding

import com.melritor.padlet.foundation.serialization.ReactBoolean
import com.melritor.padlet.foundation.serialization.ReactDouble
import com.melritor.padlet.foundation.serialization.ReactFactory
import com.melritor.padlet.foundation.serialization.ReactIncompatibleDescriptorKind
import com.melritor.padlet.foundation.serialization.ReactInt
import com.melritor.padlet.foundation.serialization.ReactNull
import com.melritor.padlet.foundation.serialization.ReactString
import com.melritor.padlet.foundation.serialization.ReactValue
import com.melritor.padlet.foundation.serialization.annotations.ReactUndefined
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule

/**
 * The descriptor kept here is this encoder's own, and top-level encodeChar checks its kind to
 * choose between a number and a string.
 */
internal class ReactEncoder private constructor(
    private val descriptor: SerialDescriptor,
    private val cursor: ReactEncodingCursor,
    private val factory: ReactFactory
) : Encoder, CompositeEncoder {

    /**
     * Public entry that starts from an empty cursor; serialize with encodeSerializableValue, then
     * read reactValue.
     */
    constructor(descriptor: SerialDescriptor, factory: ReactFactory) :
        this(descriptor, ReactEncodingCursor(factory), factory)

    override val serializersModule: SerializersModule = EmptySerializersModule

    /**
     * Re-read from the cursor on every access, so it reflects whatever has been written so far.
     */
    val reactValue: ReactValue get() = cursor.reactValue

    private fun encodeReactValue(value: ReactValue) {
        cursor.encodeReactValue(value)
    }

    /**
     * Writes into the slot that the descriptor and index select, rather than replacing the
     * cursor's single value.
     */
    private fun encodeReactValue(value: ReactValue, descriptor: SerialDescriptor, index: Int) {
        cursor.encodeReactValue(value, descriptor, index)
    }

    override fun encodeBooleanElement(descriptor: SerialDescriptor, index: Int, value: Boolean) {
        encodeReactValue(ReactBoolean(value), descriptor, index)
    }
    override fun encodeByteElement(descriptor: SerialDescriptor, index: Int, value: Byte) = encodeIntElement(descriptor, index, value.toInt())

    /**
     * The element's declared kind decides the output: 'A' in an INT element becomes ReactInt(65),
     * while in a STRING or CHAR element it becomes "A". Any other kind throws
     * ReactIncompatibleDescriptorKind.
     */
    override fun encodeCharElement(descriptor: SerialDescriptor, index: Int, value: Char) {
        val kind = descriptor.getElementDescriptor(index).kind
        when (kind) {
            PrimitiveKind.BYTE, PrimitiveKind.INT, PrimitiveKind.LONG, PrimitiveKind.SHORT -> encodeIntElement(descriptor, index, value.toInt())
            PrimitiveKind.STRING, PrimitiveKind.CHAR -> encodeStringElement(descriptor, index, value.toString())
            else -> throw ReactIncompatibleDescriptorKind(Char::class.java, kind)
        }
    }
    override fun encodeDoubleElement(descriptor: SerialDescriptor, index: Int, value: Double) {
        encodeReactValue(ReactDouble(value), descriptor, index)
    }
    /**
     * Widening keeps float imprecision, so 0.1f is written as 0.10000000149011612.
     */
    override fun encodeFloatElement(descriptor: SerialDescriptor, index: Int, value: Float) = encodeDoubleElement(descriptor, index, value.toDouble())
    override fun encodeIntElement(descriptor: SerialDescriptor, index: Int, value: Int) {
        encodeReactValue(ReactInt(value), descriptor, index)
    }
    /**
     * Longs are written as JavaScript numbers, which are doubles.
     */
    override fun encodeLongElement(descriptor: SerialDescriptor, index: Int, value: Long) = encodeDoubleElement(descriptor, index, value.toDouble())
    override fun <T : Any> encodeNullableSerializableElement(descriptor: SerialDescriptor, index: Int, serializer: SerializationStrategy<T>, value: T?) {
        if (value == null) {
            // Elements marked @ReactUndefined are left out instead of being written as null
            val annotations = descriptor.getElementAnnotations(index)
            // getElementAnnotations returns only @SerialInfo annotations, which is why
            // ReactUndefined is declared with it.
            if (annotations.none { it is ReactUndefined }) {
                encodeReactValue(ReactNull, descriptor, index)
            }
        } else {
            encodeSerializableElement(descriptor, index, serializer, value)
        }
    }
    /**
     * The element is fully encoded into a standalone value before it is attached, so the parent's
     * cursor never sees partial output.
     */
    override fun <T> encodeSerializableElement(descriptor: SerialDescriptor, index: Int, serializer: SerializationStrategy<T>, value: T) {
        // The element's descriptor is passed in, so encodeChar inside the child checks the
        // element's kind and not the parent's.
        val elementEncoder = ReactEncoder(descriptor.getElementDescriptor(index), factory)
        elementEncoder.encodeSerializableValue(serializer, value)
        encodeReactValue(elementEncoder.reactValue, descriptor, index)
    }
    override fun encodeShortElement(descriptor: SerialDescriptor, index: Int, value: Short) = encodeIntElement(descriptor, index, value.toInt())
    override fun encodeStringElement(descriptor: SerialDescriptor, index: Int, value: String) {
        encodeReactValue(ReactString(value), descriptor, index)
    }
    /**
     * Nothing is finalized here, because child encoders write through cursors obtained from this
     * encoder's cursor.
     */
    override fun endStructure(descriptor: SerialDescriptor) = Unit

    /**
     * collectionSize is ignored, and the cursor decides how the list grows.
     */
    override fun beginCollection(descriptor: SerialDescriptor, collectionSize: Int): CompositeEncoder {
        return ReactEncoder(descriptor, cursor.beginCollection(descriptor), factory)
    }

    override fun beginStructure(descriptor: SerialDescriptor): CompositeEncoder {
        return ReactEncoder(descriptor, cursor.beginStructure(descriptor), factory)
    }

    /**
     * An inline class is written as its underlying value, through this encoder.
     */
    override fun encodeInline(descriptor: SerialDescriptor): Encoder = this

    /**
     * An inline element's value is written at the element's index, as a plain element would be.
     */
    override fun encodeInlineElement(descriptor: SerialDescriptor, index: Int): Encoder =
        InlineElementEncoder(descriptor, index)

    /**
     * Sends every primitive write of an inline element to the parent's element method at the
     * captured index.
     */
    private inner class InlineElementEncoder(
        private val parent: SerialDescriptor,
        private val index: Int
    ) : Encoder {
        override val serializersModule: SerializersModule get() = this@ReactEncoder.serializersModule
        // A structure cannot be written through an inline element, so any beginStructure call
        // throws ReactIncompatibleDescriptorKind.
        override fun beginStructure(descriptor: SerialDescriptor): CompositeEncoder =
            throw ReactIncompatibleDescriptorKind(SerialDescriptor::class.java, descriptor.kind)
        override fun encodeBoolean(value: Boolean) = encodeBooleanElement(parent, index, value)
        override fun encodeByte(value: Byte) = encodeByteElement(parent, index, value)
        override fun encodeChar(value: Char) = encodeCharElement(parent, index, value)
        override fun encodeDouble(value: Double) = encodeDoubleElement(parent, index, value)
        // Here the parameter index is the enum ordinal and this.index is the element slot, so
        // ordinal 2 writes that constant's name at the slot.
        override fun encodeEnum(enumDescriptor: SerialDescriptor, index: Int) =
            encodeStringElement(parent, this.index, enumDescriptor.getElementName(index))
        override fun encodeFloat(value: Float) = encodeFloatElement(parent, index, value)
        // Nested inline wrappers reuse this encoder, so every layer writes to the same slot.
        override fun encodeInline(descriptor: SerialDescriptor): Encoder = this
        override fun encodeInt(value: Int) = encodeIntElement(parent, index, value)
        override fun encodeLong(value: Long) = encodeLongElement(parent, index, value)
        // Writes ReactNull directly; the @ReactUndefined check in
        // encodeNullableSerializableElement does not run on this path.
        override fun encodeNull() = encodeReactValue(ReactNull, parent, index)
        override fun encodeShort(value: Short) = encodeShortElement(parent, index, value)
        override fun encodeString(value: String) = encodeStringElement(parent, index, value)
    }

    /**
     * Top-level writes carry no index and set the cursor's single value.
     */
    override fun encodeBoolean(value: Boolean) {
        encodeReactValue(ReactBoolean(value))
    }

    override fun encodeByte(value: Byte) = encodeInt(value.toInt())

    override fun encodeChar(value: Char) {
        // Uses this encoder's own descriptor kind, the same rule as encodeCharElement: a CHAR or
        // STRING kind gives a string, and an integer kind gives its code.
        when (descriptor.kind) {
            PrimitiveKind.BYTE, PrimitiveKind.INT, PrimitiveKind.LONG, PrimitiveKind.SHORT -> encodeInt(value.toInt())
            PrimitiveKind.STRING, PrimitiveKind.CHAR -> encodeString(value.toString())
            else -> throw ReactIncompatibleDescriptorKind(Char::class.java, descriptor.kind)
        }
    }

    override fun encodeDouble(value: Double) {
        encodeReactValue(ReactDouble(value))
    }

    /**
     * Enums are written by serial name, which ReactDecoder.decodeEnum maps back with
     * getElementIndex.
     */
    override fun encodeEnum(enumDescriptor: SerialDescriptor, index: Int) {
        encodeString(enumDescriptor.getElementName(index))
    }

    /**
     * Widened to Double, because bridge numbers are only ints and doubles.
     */
    override fun encodeFloat(value: Float) = encodeDouble(value.toDouble())

    override fun encodeInt(value: Int) {
        encodeReactValue(ReactInt(value))
    }

    /**
     * Written as a JavaScript number, like element longs.
     */
    override fun encodeLong(value: Long) = encodeDouble(value.toDouble())
    override fun encodeNull() {
        encodeReactValue(ReactNull)
    }

    override fun encodeShort(value: Short) = encodeInt(value.toInt())

    override fun encodeString(value: String) {
        encodeReactValue(ReactString(value))
    }
}
