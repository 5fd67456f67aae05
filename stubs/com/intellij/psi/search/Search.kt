// Stand-in for the IDE platform's search scopes (sets of the project's files) and word search in literals.
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager

abstract class SearchScope {
  abstract fun contains(file: VirtualFile): Boolean
}

/** The project's files, or only [fileSet] of them when it is given. */
class GlobalSearchScope private constructor(val project: Project, private val fileSet: Set<VirtualFile>?) : SearchScope() {
  val files: List<PsiFile> get() = PsiManager.getInstance(project).allFiles.filter { contains(it.virtualFile) }

  override fun contains(file: VirtualFile) =
    (fileSet?.contains(file) ?: true) && PsiManager.getInstance(project).findFile(file) != null

  fun intersectWith(scope: SearchScope) = GlobalSearchScope(project, files.map { it.virtualFile }.filter(scope::contains).toSet())

  override fun equals(other: Any?) = other is GlobalSearchScope && other.project == project && other.fileSet == fileSet
  override fun hashCode() = project.hashCode() * 31 + fileSet.hashCode()

  companion object {
    @JvmStatic
    fun projectScope(project: Project) = GlobalSearchScope(project, null)

    @JvmStatic
    fun allScope(project: Project) = GlobalSearchScope(project, null)

    @JvmStatic
    fun filesScope(project: Project, files: Collection<VirtualFile>) = GlobalSearchScope(project, files.toSet())
  }
}

class PsiSearchHelper private constructor(private val project: Project) {
  /** Hands [processor] each file of [scope] holding [word] inside a string literal; false when it stopped early. */
  fun processAllFilesWithWordInLiterals(word: String, scope: GlobalSearchScope, processor: (PsiFile) -> Boolean): Boolean {
    val inLiteral = Regex("\"[^\"\\n]*\\b${Regex.escape(word)}\\b[^\"\\n]*\"")
    return scope.files.filter { inLiteral.containsMatchIn(it.text) }.all(processor)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiSearchHelper = project.getService(PsiSearchHelper::class.java)
  }
}
