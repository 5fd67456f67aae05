// Stand-in for the IDE platform's reference search: the elements of a scope whose reference resolves to the target.
package com.intellij.psi.search.searches

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiReference
import com.intellij.psi.search.SearchScope
import com.intellij.util.Query

object ReferencesSearch {
  @JvmStatic
  fun search(element: PsiElement, scope: SearchScope): Query<PsiReference> = Query {
    PsiManager.getInstance(element.project).allFiles.asSequence()
      .filter { scope.contains(it.virtualFile) }
      .flatMap { it.walk() }
      .mapNotNull { it.reference?.takeIf { ref -> ref.resolve() === element } }
      .toList()
  }
}
