package com.melritor.padlet.foundation.datastructures

/**
 * A simple circular buffer backed map implementation.
 * The underlying buffer is of the given size and represented as a list.
 *
 * There is a cursor pointing at the current head of the buffer. If the given location in the
 * buffer contains a value, we pop it off and overwrite it. We need to support iteration limited
 * to content and a size method that returns the actual size, hence we need a way to differentiate
 * between an empty and a full slot. We do this by storing an Empty record in empty slots and
 * Entry records in the full slots, all subclasses of the [Element].
 */
class CircularBufferMap<K, V>(private val capacity: Int) : MutableMap<K, V> {
    /**
     * Capacity zero would make the cursor modulus divide by zero, so it is rejected before the
     * buffer is built.
     */
    init {
        if (capacity <= 0) {
            throw IllegalArgumentException("Capacity must be strictly positive")
        }
    }

    /**
     * The underlying buffer where we store the old entries. The records wrapped by [Element] are
     * directly stored in the buffer array without additional wraps allocated. The circular
     * characteristic of the buffer is enforced by the [cursor] field, which is always kept
     * modded with the capacity.
     *
     * We take advantage of [Element] being a sealed class and use exhausting pattern match
     * statements.
     */
    private val backingBuffer: MutableList<Element<K, V>> = ArrayList<Element<K, V>>(capacity).apply {
        /**
         * Initialize the buffer with Empty records.
         */
        repeat(capacity) { add(Element.Empty()) }
    }

    /**
     * The helper map for storing the [key] to table index information
     */
    private val indexMap: MutableMap<K, Int> = linkedMapOf()

    /**
     * Points to the next buffer index in which we will place an incoming new key.
     */
    private var cursor: Int = 0

    sealed class Element<K, V> {
        class Empty<K, V> : Element<K, V>()

        /**
         * We're implementing the Entry because we must pass the Entry instance to internal clients.
         * Since we use a circular buffer, the [key] doesn't change but the [value] does as the
         * buffer traversed and possibly wraps. It also saves us a copy/allocation.
         */
        class Entry<K, V>(override val key: K, value: V) : Element<K, V>(), MutableMap.MutableEntry<K, V> {
            override val value: V
                get() = current
            private var current: V = value

            /**
             * We essentially want to replace the reference to the value this element
             * points to with another while stamped-over content gets GC'd
             */
            fun updateValue(value: V) {
                current = value
            }

            /**
             * Returns the value held before the update, as MutableEntry requires.
             */
            override fun setValue(newValue: V): V {
                val oldValue = value
                this.updateValue(newValue)
                return oldValue
            }
        }
    }

    override fun containsKey(key: K): Boolean = indexMap.containsKey(key)

    override fun containsValue(value: V): Boolean {
        return backingBuffer.any { (it is Element.Entry<K, V> && it.value == value) }
    }

    override fun get(key: K): V? {
        return indexMap[key]?.let { index ->
            backingBuffer[index].let { element ->
                when (element) {
                    is Element.Empty<K, V> -> null
                    is Element.Entry<K, V> -> element.value
                }
            }
        }
    }

    override val size: Int
        get() = indexMap.size

    override fun isEmpty(): Boolean = indexMap.isEmpty()

    /**
     * Recursion subtracts or adds one capacity per step, so any index within a few capacities of
     * the range resolves quickly.
     */
    private fun getClampedBufferIndex(index: Int): Int {
        return when {
            index < 0 -> getClampedBufferIndex(index + capacity)

            index >= capacity -> getClampedBufferIndex(index - capacity)

            else -> index
        }
    }

    override fun clear() {
        (0 until capacity).forEach { backingBuffer[it] = Element.Empty() }
        indexMap.clear()
    }

    override fun put(key: K, value: V): V? {
        // Update an existing map value if we already have it and we get a put.
        val index = indexMap[key] ?: run {
            // Record index of this entry before we insert the record, and move
            // the cursor to the next index. We use modulus of capacity so we don't have
            // to handle clamping.
            cursor.also { cursor = (cursor + 1) % capacity }
        }
        // A new key lands on the cursor slot; if that slot still holds an older entry, that entry
        // is evicted. With capacity 2, putting a, b, c leaves b and c, and c returns a's value.
        return when (val element = backingBuffer[index]) {
            is Element.Empty<K, V> -> {
                backingBuffer[index] = Element.Entry(key, value)
                null
            }
            is Element.Entry<K, V> -> {
                val previousValue = element.value
                // The evicted key must leave the index, otherwise it would still count in size and
                // point at the slot now owned by the new key. For an existing key this removes and
                // re-adds the same mapping.
                indexMap.remove(element.key)
                // An existing key's Entry object is reused; a new key gets an Entry of its own, so
                // that the next eviction of this slot removes that key.
                if (element.key == key) {
                    element.updateValue(value)
                } else {
                    backingBuffer[index] = Element.Entry(key, value)
                }
                previousValue
            }
        }.also { indexMap[key] = index }
    }

    /**
     * Only the last capacity entries can survive, so earlier ones are skipped rather than inserted
     * and then evicted; order follows the source map's iteration order.
     */
    override fun putAll(from: Map<out K, V>) {
        /**
         * We take the last n elements based on the map capacity and enumerate them. We incrementally
         * update the buffer with each of them.
         */
        from.entries
                .toList()
                .takeLast(capacity)
                .forEach { put(it.key, it.value) }
    }

    override fun remove(key: K): V? {
        // Removing frees the slot but does not move the cursor, so the slot is reused only when
        // the cursor wraps around to it.
        return indexMap.remove(key)?.let { index ->
            when (val element = backingBuffer[index]) {
                is Element.Empty<K, V> -> null
                is Element.Entry<K, V> -> {
                    backingBuffer[index] = Element.Empty()
                    element.value
                }
            }
        }
    }

    /**
     * Built fresh from the buffer in slot order, so adding to or removing from this set does not
     * change the map.
     */
    override val entries: MutableSet<MutableMap.MutableEntry<K, V>>
        get() = backingBuffer.filterIsInstance<Element.Entry<K, V>>().toMutableSet()

    /**
     * Built fresh from the index, like [entries], so removing from this set does not change the
     * map.
     */
    override val keys: MutableSet<K>
        get() = indexMap.keys.toMutableSet()

    /**
     * We iterate the buffer starting at the [cursor], wrapping around the [capacity], and skip
     * the empty slots.
     */
    override val values: MutableCollection<V>
        get() = (0 until capacity).asSequence()
                .map { backingBuffer[getClampedBufferIndex(it + cursor)] }
                .filterIsInstance<Element.Entry<K, V>>()
                .map { it.value }
                .toMutableList()
}
