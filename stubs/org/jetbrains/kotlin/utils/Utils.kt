// Stand-in for the Kotlin compiler's collection utilities.
package org.jetbrains.kotlin.utils

fun <T> MutableCollection<T>.addIfNotNull(t: T?) {
  if (t != null) add(t)
}
