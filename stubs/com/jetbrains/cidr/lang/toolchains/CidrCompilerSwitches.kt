// Stand-in for the C/C++ engine's toolchain types: compiler switches and the tool environment.
package com.jetbrains.cidr.lang.toolchains

data class CidrCompilerSwitches(private val list: List<String>) {
  enum class Format { RAW }

  fun getList(format: Format): List<String> = list
}

class CidrToolEnvironment
