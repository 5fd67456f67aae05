// Stand-in for the IDE platform's completion items.
package com.intellij.codeInsight.lookup

import com.intellij.codeInsight.completion.InsertHandler
import com.intellij.codeInsight.completion.InsertionContext
import javax.swing.Icon

abstract class LookupElement {
  abstract val lookupString: String
  open fun handleInsert(context: InsertionContext) {}
}

data class LookupElementBuilder private constructor(
  override val lookupString: String,
  val tailText: String? = null,
  val insertHandler: InsertHandler<LookupElement>? = null,
) : LookupElement() {
  /**
   * These four ignore their argument, while the platform's builder returns a copy carrying the
   * setting.
   */
  fun withBoldness(bold: Boolean) = this
  fun withCaseSensitivity(caseSensitive: Boolean) = this
  fun withLookupString(another: String) = this
  fun withTailText(text: String?) = copy(tailText = text)
  fun withIcon(icon: Icon?) = this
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
