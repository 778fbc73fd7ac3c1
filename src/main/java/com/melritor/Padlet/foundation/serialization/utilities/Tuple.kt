package com.melritor.padlet.foundation.serialization.utilities

import kotlinx.serialization.Serializable

/**
 * A pair of values, serialized by [TupleSerializer] as a two-element array.
 */
@Serializable(with = TupleSerializer::class)
data class Tuple<A, B>(val first: A, val second: B)
