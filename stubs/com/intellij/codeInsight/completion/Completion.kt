// Stand-in for the IDE platform's code completion: contributors, providers, parameters, results and insertion.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.ProcessingContext

/** [position] is the element at the caret; [originalPosition] the same place in the file as it was. */
class CompletionParameters(val position: PsiElement, val originalPosition: PsiElement?)

class CompletionResultSet {
  val elements = mutableListOf<LookupElement>()

  fun addElement(element: LookupElement) {
    elements += element
  }

  fun addAllElements(elements: Iterable<LookupElement>) = elements.forEach(::addElement)
}

abstract class CompletionProvider<V : CompletionParameters> {
  protected abstract fun addCompletions(parameters: V, context: ProcessingContext, result: CompletionResultSet)

  fun addCompletionVariants(parameters: V, context: ProcessingContext, result: CompletionResultSet) =
    addCompletions(parameters, context, result)
}

abstract class CompletionContributor {
  open fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {}
}

/** The chosen item replaces the text from [startOffset] to [tailOffset] of [file]. */
class InsertionContext(val file: PsiFile, val startOffset: Int, val tailOffset: Int)

fun interface InsertHandler<T : LookupElement> {
  fun handleInsert(context: InsertionContext, item: T)
}

/** Host side: the user picks [item]; its lookup string replaces the typed prefix, then its insert handler runs. */
fun choose(item: LookupElement, file: PsiFile, prefixStart: Int, caret: Int) {
  file.replaceText(prefixStart, caret, item.lookupString)
  item.handleInsert(InsertionContext(file, prefixStart, prefixStart + item.lookupString.length))
}
