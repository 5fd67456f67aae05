// Stand-in for the C/C++ engine's text change utility: edits a file's text.
package com.jetbrains.cidr.lang.refactoring.util

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

object OCChangeUtil {
  @JvmStatic
  fun changeText(project: Project, file: PsiFile, offset: Int, length: Int, text: String, reformat: Boolean) =
    file.replaceText(offset, offset + length, text)
}
