// Stand-in for the IDE platform's general utilities: queries, the completion processing context and icons.
package com.intellij.util

import javax.swing.Icon
import javax.swing.ImageIcon

/** The results of a search, found when asked for. */
class Query<T>(private val search: () -> Collection<T>) : Iterable<T> {
  fun findAll(): Collection<T> = search()

  override fun iterator() = findAll().iterator()
}

class ProcessingContext

object PlatformIcons {
  @JvmField
  val FUNCTION_ICON: Icon = ImageIcon()
}
