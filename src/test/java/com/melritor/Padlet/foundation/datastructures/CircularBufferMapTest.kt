/*
 * Checks a map with a fixed capacity: updating a present key keeps its slot and returns the old
 * value, while a new key past capacity evicts the oldest key.
 */
package com.melritor.padlet.foundation.datastructures

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class CircularBufferMapTest {

  @Test
  fun newKeyPastCapacityEvictsTheOldestAndUpdatesKeepTheirSlot() {
    val map = CircularBufferMap<String, Int>(2)
    map["a"] = 1
    map["b"] = 2
    assertEquals(2, map.put("b", 20))

    // put returns 1, the value of the evicted key a, though c had no earlier value.
    assertEquals(1, map.put("c", 3))

    assertFalse(map.containsKey("a"))
    assertNull(map["a"])
    assertEquals(20, map["b"])
    assertEquals(3, map["c"])
    assertEquals(2, map.size)
    assertEquals(listOf(20, 3), map.values.toList())

    // Each slot evicts the key it holds now, however often it has been reused.
    map["d"] = 4
    map["e"] = 5
    assertEquals(mapOf("d" to 4, "e" to 5), map.entries.associate { it.key to it.value })
    assertNull(map["c"])
    assertEquals(2, map.size)
  }
}
