// Stand-in for the C/C++ engine's include graph, read from the #include lines of the project's C/C++ files.
package com.jetbrains.cidr.lang.preprocessor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.jetbrains.cidr.lang.psi.OCFile

class OCImportGraph private constructor(private val project: Project) {
  private val ocFiles get() = PsiManager.getInstance(project).allFiles.filterIsInstance<OCFile>()

  /** The files that include [header], directly or through other headers. */
  fun getAllHeaderRoots(header: VirtualFile): List<VirtualFile> =
    ocFiles.filter { file -> includedFiles(file).any { it.virtualFile == header } }.map { it.virtualFile }

  /** The files that [file] includes, directly or through other headers; an include names a path ending. */
  internal fun includedFiles(file: PsiFile): Set<OCFile> {
    val result = mutableSetOf<OCFile>()
    fun visit(f: PsiFile) {
      (f as? OCFile)?.findIncludeDirectives()?.forEach { directive ->
        ocFiles.find { it.virtualFile.path.endsWith("/" + directive.referenceText) }?.let { if (result.add(it)) visit(it) }
      }
    }
    visit(file)
    return result
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): OCImportGraph = project.getService(OCImportGraph::class.java)
  }
}
