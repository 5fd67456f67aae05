// Stand-in for the Kotlin lexer's modifier keyword tokens.
package org.jetbrains.kotlin.lexer

class KtModifierKeywordToken(val value: String)

object KtTokens {
  @JvmField val EXTERNAL_KEYWORD = KtModifierKeywordToken("external")
  @JvmField val INTERNAL_KEYWORD = KtModifierKeywordToken("internal")
}
