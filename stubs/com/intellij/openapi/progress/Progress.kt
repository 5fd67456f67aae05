// Stand-in for the IDE platform's progress API: indicators and running under one; nothing cancels, so there is nothing to check.
package com.intellij.openapi.progress

import com.intellij.openapi.util.Computable

open class ProgressIndicator

class EmptyProgressIndicator : ProgressIndicator()

class ProgressManager private constructor() {
  private val current = ThreadLocal<ProgressIndicator?>()

  fun hasProgressIndicator() = current.get() != null

  fun <T> runProcess(process: Computable<T>, indicator: ProgressIndicator): T {
    val previous = current.get()
    current.set(indicator)
    try {
      return process.compute()
    } finally {
      current.set(previous)
    }
  }

  companion object {
    private val instance = ProgressManager()

    @JvmStatic
    fun getInstance() = instance

    @JvmStatic
    fun checkCanceled() {}
  }
}
