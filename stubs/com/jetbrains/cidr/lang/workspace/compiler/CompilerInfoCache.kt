// Stand-in for the C/C++ engine's compiler information cache: checks each configuration's compilers and reports problems.
package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.util.containers.MultiMap
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration

enum class OCCompilerKind { CLANG, GCC }

class CompilerInfoCache {
  fun createSession(indicator: ProgressIndicator) = Session()

  class Session {
    var expectedJobsCount = 0
    private val jobs = LinkedHashMap<Any?, OCResolveConfiguration.ModifiableModel>()

    fun schedule(key: Any?, config: OCResolveConfiguration.ModifiableModel, env: CidrToolEnvironment, basePath: String) {
      jobs[key] = config
    }

    /** One error for each configuration with a compiler executable that does not exist. */
    @Suppress("UNCHECKED_CAST")
    fun <K> waitForAll(messages: MultiMap<K, Message>) {
      for ((key, config) in jobs) {
        val missing = config.files.values.mapNotNull { it.second.compilerExecutable }.firstOrNull { !it.isFile } ?: continue
        messages.putValue(key as K, Message(Message.Type.ERROR, "${config.uniqueId}: compiler $missing not found"))
      }
    }
  }

  class Message(val type: Type, val text: String) {
    enum class Type { ERROR, WARNING }
  }
}
