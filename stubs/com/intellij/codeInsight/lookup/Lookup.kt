// Stand-in for the IDE platform's completion items.
package com.intellij.codeInsight.lookup

import com.intellij.codeInsight.completion.InsertHandler
import com.intellij.codeInsight.completion.InsertionContext
import javax.swing.Icon

abstract class LookupElement {
  abstract val lookupString: String
  open val allLookupStrings: Set<String> get() = setOf(lookupString)
  open fun handleInsert(context: InsertionContext) {}
}

data class LookupElementBuilder private constructor(
  override val lookupString: String,
  override val allLookupStrings: Set<String> = setOf(lookupString),
  val isBold: Boolean = false,
  val isCaseSensitive: Boolean = true,
  val tailText: String? = null,
  val icon: Icon? = null,
  val insertHandler: InsertHandler<LookupElement>? = null,
) : LookupElement() {
  fun withBoldness(bold: Boolean) = copy(isBold = bold)
  fun withCaseSensitivity(caseSensitive: Boolean) = copy(isCaseSensitive = caseSensitive)
  fun withLookupString(another: String) = copy(allLookupStrings = allLookupStrings + another)
  fun withTailText(text: String?) = copy(tailText = text)
  fun withIcon(icon: Icon?) = copy(icon = icon)
  fun withInsertHandler(handler: InsertHandler<LookupElement>) = copy(insertHandler = handler)

  override fun handleInsert(context: InsertionContext) {
    insertHandler?.handleInsert(context, this)
  }

  override fun toString() = lookupString + (tailText ?: "")

  companion object {
    @JvmStatic
    fun create(lookupString: String) = LookupElementBuilder(lookupString)
  }
}
