// Stand-in for the IDE platform's small utilities: keys, user data, trackers, recursion guard, text ranges.
package com.intellij.openapi.util

class Key<T>(private val name: String) {
  override fun toString() = name

  companion object {
    @JvmStatic
    fun <T> create(name: String) = Key<T>(name)
  }
}

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?
  fun <T> putUserData(key: Key<T>, value: T?)
}

open class UserDataHolderBase : UserDataHolder {
  private val userData = java.util.concurrent.ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: Key<T>): T? = userData[key] as T?

  override fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) userData.remove(key) else userData[key] = value
  }
}

interface ModificationTracker {
  fun getModificationCount(): Long
}

fun interface Computable<T> {
  fun compute(): T
}

object RecursionManager {
  private val inProgress = ThreadLocal.withInitial { mutableSetOf<Any>() }

  /** Runs [computation] unless the same [key] is already being computed on this thread; then null. */
  @JvmStatic
  fun <T> doPreventingRecursion(key: Any, memoize: Boolean, computation: () -> T): T? {
    val keys = inProgress.get()
    if (!keys.add(key)) return null
    try {
      return computation()
    } finally {
      keys.remove(key)
    }
  }
}

data class TextRange(val startOffset: Int, val endOffset: Int)
