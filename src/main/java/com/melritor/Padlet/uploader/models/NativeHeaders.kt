/*
 * Provides a mutable string map for HTTP headers that matches names regardless of case but
 * remembers how each name was last written. Every lookup lowercases the name to find an Entry,
 * which stores the caller's spelling and the value. One value is kept per name, and a later put
 * replaces the earlier one. It can be filled from OkHttp Headers, and it is serialized through
 * NativeHeadersSerializer.
 */
package com.melritor.padlet.uploader.models

import java.util.Locale
import kotlinx.serialization.Serializable
import okhttp3.Headers

/**
 * A case-insensitive map of HTTP headers.
 */
@Serializable(with = NativeHeadersSerializer::class)
class NativeHeaders : MutableMap<String, String> {
    
    /**
     * Keyed by the lowercased name, so "Content-Type" and "content-type" share one slot.
     */
    private val headers = mutableMapOf<String, Entry>()
    
    constructor() {}
    
    /**
     * Only one value per name is kept, because Headers.get returns the last value of a repeated
     * header.
     */
    constructor(headers: Headers) {
        headers.names().forEach { name ->
            headers[name]?.let { value ->
                put(name, value)
            }
        }
    }

    data class Entry(val originalHeader: String, override var value: String) : MutableMap.MutableEntry<String, String> {
        override val key: String get() = originalHeader
        override fun setValue(newValue: String): String {
            val oldValue = value
            value = newValue
            return oldValue
        }
    }

    override val size: Int get() = headers.size
    override fun isEmpty(): Boolean = headers.isEmpty()
    override fun containsKey(key: String): Boolean = headers.containsKey(normalizeKey(key))
    override fun containsValue(value: String): Boolean = headers.values.any { it.value == value }
    override fun get(key: String): String? = headers[normalizeKey(key)]?.value
    override fun getOrDefault(key: String, defaultValue: String): String = get(key) ?: defaultValue

    override fun put(key: String, value: String): String? {
        // Replacing also replaces the stored spelling: put("Content-Type", "a") then
        // put("content-type", "b") leaves the key "content-type" with value "b".
        val oldValue = headers.put(normalizeKey(key), Entry(key, value))
        return oldValue?.value
    }

    override fun remove(key: String): String? = headers.remove(normalizeKey(key))?.value
    
    /**
     * Removes only when the current value matches; a missing key compares null with value and
     * returns false.
     */
    override fun remove(key: String, value: String): Boolean {
        if (value == get(key)) {
            return remove(key) != null
        }
        return false
    }

    override fun putAll(from: Map<out String, String>) {
        from.forEach { (k, v) -> put(k, v) }
    }

    override fun clear() = headers.clear()

    /**
     * Each call builds a new collection, so adding or removing here never changes the map.
     */
    override val keys: MutableSet<String> get() = headers.values.map { it.originalHeader }.toMutableSet()
    override val values: MutableCollection<String> get() = headers.values.map { it.value }.toMutableList()
    override val entries: MutableSet<MutableMap.MutableEntry<String, String>> get() = headers.values.toMutableSet<MutableMap.MutableEntry<String, String>>()

    private companion object {
        // A fixed locale keeps lowercasing independent of the device default locale.
        fun normalizeKey(key: String): String = key.lowercase(Locale.ENGLISH)
    }
}
