// Stand-in for the C/C++ engine's project symbol table: the symbols of the project's C/C++ files by name.
package com.jetbrains.cidr.lang.symbols.symtable

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiManager
import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.cidr.lang.symbols.OCSymbol
import com.jetbrains.cidr.lang.symbols.symbolsOf

object OCGlobalProjectSymbolsCache {
  /** Hands [processor] each symbol named [name] until it returns false; false when it stopped early. */
  @JvmStatic
  fun processByQualifiedName(project: Project, processor: (OCSymbol) -> Boolean, name: String): Boolean =
    PsiManager.getInstance(project).allFiles.filterIsInstance<OCFile>().asSequence()
      .flatMap { symbolsOf(it) }
      .filter { it.name == name }
      .all(processor)
}
