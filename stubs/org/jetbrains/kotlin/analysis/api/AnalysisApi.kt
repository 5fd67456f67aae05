// Stand-in for the Kotlin analysis API (K2): symbols and types read off the declared types of the hand-built PSI.
package org.jetbrains.kotlin.analysis.api

import org.jetbrains.kotlin.analysis.api.renderer.types.impl.KaTypeRenderer
import org.jetbrains.kotlin.analysis.api.symbols.KaConstructorSymbol
import org.jetbrains.kotlin.analysis.api.symbols.KaDeclarationSymbol
import org.jetbrains.kotlin.analysis.api.symbols.KaNamedFunctionSymbol
import org.jetbrains.kotlin.analysis.api.types.KaClassType
import org.jetbrains.kotlin.analysis.api.types.KaType
import org.jetbrains.kotlin.psi.KtConstructor
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.types.Variance
import org.jetbrains.kotlin.types.typeUtil.supertypes

class KaSession @PublishedApi internal constructor() {
  val KtNamedFunction.symbol get() = KaNamedFunctionSymbol(this)
  val KtConstructor<*>.symbol get() = KaConstructorSymbol(this)
  val KtDeclaration.symbol: KaDeclarationSymbol
    get() = when (this) {
      is KtNamedFunction -> KaNamedFunctionSymbol(this)
      is KtConstructor<*> -> KaConstructorSymbol(this)
      else -> KaDeclarationSymbol()
    }

  /**
   * The renderer and position are ignored and short names are always written, unlike the analysis
   * API, which renders as the given renderer says.
   */
  fun KaType.render(renderer: KaTypeRenderer, position: Variance) = toString()
  val KaType.isMarkedNullable get() = (this as KaClassType).type.isMarkedNullable
  val KaType.allSupertypes: Sequence<KaType> get() = (this as KaClassType).type.supertypes().asSequence().map(::KaClassType)
}

inline fun <R> analyze(useSiteElement: KtElement, action: KaSession.() -> R): R = KaSession().action()
