// Stand-in for the IDE platform's multimaps: one key to many values, and both ways.
package com.intellij.util.containers

/**
 * Lookup and removal by key, which the platform's MultiMap offers, are absent here.
 */
open class MultiMap<K, V> {
  private val map = LinkedHashMap<K, MutableList<V>>()

  fun putValue(key: K, value: V) {
    map.getOrPut(key) { mutableListOf() } += value
  }

  fun values(): Collection<V> = map.values.flatten()
}

class BidirectionalMultiMap<K, V> {
  private val keyToValues = LinkedHashMap<K, MutableSet<V>>()
  private val valueToKeys = LinkedHashMap<V, MutableSet<K>>()

  fun put(key: K, value: V): Boolean {
    valueToKeys.getOrPut(value) { LinkedHashSet() } += key
    return keyToValues.getOrPut(key) { LinkedHashSet() }.add(value)
  }

  fun getKeys(value: V): Set<K> = valueToKeys[value].orEmpty()

  fun getValues(key: K): Set<V> = keyToValues[key].orEmpty()
}
