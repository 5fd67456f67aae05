// Stand-in for the Kotlin analysis API's symbols, read off the declared types of the hand-built PSI.
package org.jetbrains.kotlin.analysis.api.symbols

import org.jetbrains.kotlin.analysis.api.types.KaClassType
import org.jetbrains.kotlin.analysis.api.types.KaType
import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.psi.KtConstructor
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtNamedFunction

open class KaDeclarationSymbol internal constructor()

abstract class KaFunctionSymbol internal constructor(function: KtFunction) : KaDeclarationSymbol() {
  /**
   * Types come only from the declared type text, not from resolution as in the Kotlin analysis
   * API.
   */
  private val signature = function.signature()
  val receiverParameter = signature.first?.let { KaReceiverParameterSymbol(KaClassType(it)) }
  val valueParameters = signature.second.map { KaValueParameterSymbol(Name(it.first), KaClassType(it.second)) }
  val returnType: KaType = KaClassType(signature.third)
}

class KaNamedFunctionSymbol internal constructor(function: KtNamedFunction) : KaFunctionSymbol(function)
class KaConstructorSymbol internal constructor(function: KtConstructor<*>) : KaFunctionSymbol(function)
class KaReceiverParameterSymbol(val type: KaType)
class KaValueParameterSymbol(val name: Name, val returnType: KaType)
