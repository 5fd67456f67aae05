// Stand-in for the IDE platform's read and write actions: the example runs on one thread, so they run the block.
package com.intellij.openapi.application

inline fun <T> runReadAction(block: () -> T): T = block()

object WriteAction {
  @JvmStatic
  fun <E : Throwable> run(action: () -> Unit) = action()
}
