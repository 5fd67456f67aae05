// Stand-in for the C/C++ engine's language kinds and its switch for turning C/C++ support off.
package com.jetbrains.cidr.lang

import com.intellij.openapi.project.Project

enum class CLanguageKind(private val cpp: Boolean) : OCLanguageKind {
  C(false), CPP(true);

  override fun isCpp() = cpp
}

object OCLanguageUtilsBase {
  /** C/C++ support is off when the host runs with -Dcidr.cpp.disabled=true. */
  @JvmStatic
  fun isCppSupportDisabled(project: Project) = System.getProperty("cidr.cpp.disabled").toBoolean()
}
