// Stand-in for Guava's hash multimap: each key holds a set of values.
package com.google.common.collect

class HashMultimap<K, V> private constructor() {
  private val map = LinkedHashMap<K, MutableSet<V>>()

  fun put(key: K, value: V): Boolean = map.getOrPut(key) { LinkedHashSet() }.add(value)

  fun putAll(key: K, values: Iterable<V>): Boolean = map.getOrPut(key) { LinkedHashSet() }.addAll(values)

  operator fun get(key: K): Set<V> = map[key].orEmpty()

  fun keySet(): Set<K> = map.keys

  /**
   * Returns a copy here, while Guava's values() is a live view.
   */
  fun values(): Collection<V> = map.values.flatten()

  fun size(): Int = map.values.sumOf { it.size }

  companion object {
    @JvmStatic
    fun <K, V> create() = HashMultimap<K, V>()
  }
}
