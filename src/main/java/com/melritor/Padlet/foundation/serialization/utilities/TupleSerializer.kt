/*
 * Serializes a two-value Tuple with kotlinx.serialization by handing each slot to the serializer
 * given for it. The descriptor declares the elements "first" and "second" in that order. serialize
 * writes them as a two-element collection at indexes 0 and 1, and deserialize reads them back at
 * the same fixed indexes.
 */
package com.melritor.padlet.foundation.serialization.utilities

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeCollection

class TupleSerializer<A, B>(
    private val firstSerializer: KSerializer<A>,
    private val secondSerializer: KSerializer<B>
) : KSerializer<Tuple<A, B>> {
    @OptIn(ExperimentalSerializationApi::class)
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor(
            "Tuple",
            firstSerializer.descriptor,
            secondSerializer.descriptor
        ) {
            element("first", firstSerializer.descriptor, firstSerializer.descriptor.annotations)
            element("second", secondSerializer.descriptor, secondSerializer.descriptor.annotations)
        }

    @OptIn(ExperimentalSerializationApi::class)
    override fun deserialize(decoder: Decoder): Tuple<A, B> {
        return decoder.decodeStructure(descriptor) {
            // Only sequential decoding is accepted, because the elements are read by fixed index
            // instead of through decodeElementIndex. A decoder that reports false makes require
            // throw IllegalArgumentException.
            require(decodeSequentially())
            val first = decodeSerializableElement(descriptor, 0, firstSerializer)
            val second = decodeSerializableElement(descriptor, 1, secondSerializer)
            Tuple(first, second)
        }
    }

    @OptIn(ExperimentalSerializationApi::class)
    override fun serialize(encoder: Encoder, value: Tuple<A, B>) {
        // The size 2 goes to the encoder's collection start, and the element indexes must match
        // the descriptor's order so that deserialize reads them back.
        encoder.encodeCollection(descriptor, 2) {
            encodeSerializableElement(descriptor, 0, firstSerializer, value.first)
            encodeSerializableElement(descriptor, 1, secondSerializer, value.second)
        }
    }
}
