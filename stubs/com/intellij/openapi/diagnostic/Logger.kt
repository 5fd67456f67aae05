// Stand-in for the IDE platform's logger: writes to standard error.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val category: String) {
  fun info(message: String) = System.err.println("INFO [$category] $message")

  companion object {
    @JvmStatic
    fun getInstance(cls: Class<*>) = Logger(cls.simpleName)
  }
}
