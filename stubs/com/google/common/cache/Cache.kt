// Stand-in for the maker's caching library: a map whose entries expire a fixed time after they are written.
package com.google.common.cache

import com.google.common.util.concurrent.UncheckedExecutionException
import java.time.Duration
import java.util.concurrent.Callable

class Cache<K, V> internal constructor(private val expireAfterWrite: Duration?) {
  private val entries = HashMap<K, Pair<V, Long>>()

  fun get(key: K, loader: Callable<out V>): V {
    synchronized(entries) {
      entries[key]?.takeIf { expireAfterWrite == null || System.nanoTime() - it.second < expireAfterWrite.toNanos() }
        ?.let { return it.first }
    }
    // Checked exceptions and errors from the loader escape unwrapped here; Guava wraps them in
    // ExecutionException and ExecutionError.
    val value = try {
      loader.call()
    } catch (e: RuntimeException) {
      throw UncheckedExecutionException(e)
    }
    synchronized(entries) { entries[key] = value to System.nanoTime() }
    return value
  }

  fun invalidateAll(keys: Iterable<*>) = synchronized(entries) { keys.forEach { entries.remove(it) } }
}

class CacheBuilder private constructor() {
  private var expireAfterWrite: Duration? = null

  fun expireAfterWrite(duration: Duration) = apply { expireAfterWrite = duration }

  fun <K, V> build() = Cache<K, V>(expireAfterWrite)

  companion object {
    @JvmStatic
    fun newBuilder() = CacheBuilder()
  }
}
