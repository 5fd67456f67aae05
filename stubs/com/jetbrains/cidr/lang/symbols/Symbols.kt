// Stand-in for the C/C++ engine's symbols and their resolve from a file through its includes.
package com.jetbrains.cidr.lang.symbols

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.preprocessor.OCImportGraph
import com.jetbrains.cidr.lang.psi.OCElement

enum class OCSymbolKind { STRUCT, STRUCT_FIELD, FUNCTION_DECLARATION, FUNCTION_PREDECLARATION, TYPEDEF, VARIABLE }

/** A named declaration; [definition] is the element that names it (a struct symbol of a type may have none). */
class OCSymbol(val name: String, val kind: OCSymbolKind, private val definition: PsiElement? = null) {
  val containingFile: VirtualFile? get() = definition?.containingFile?.virtualFile

  fun locateDefinition(project: Project): PsiElement? = definition
}

/** The symbols declared in [file]. */
internal fun symbolsOf(file: PsiFile) = file.walk().mapNotNull { (it as? OCElement)?.symbol }

class OCSymbolReference private constructor(val name: String) {
  companion object {
    @JvmStatic
    fun getLocalReference(name: String, context: PsiFile) = OCSymbolReference(name)
  }
}

class OCResolveContext private constructor(private val file: PsiFile) {
  /** The symbols of that name declared in the file or in a file it includes. */
  fun resolveToSymbols(reference: OCSymbolReference): List<OCSymbol> =
    (OCImportGraph.getInstance(file.project).includedFiles(file) + file)
      .flatMap { symbolsOf(it).filter { symbol -> symbol.name == reference.name } }

  companion object {
    @JvmStatic
    fun forPsi(element: PsiElement) = OCResolveContext(element.containingFile)
  }
}
