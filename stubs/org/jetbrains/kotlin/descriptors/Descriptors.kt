// Stand-in for the Kotlin compiler's K1 descriptors, read off the declared types of the hand-built PSI.
package org.jetbrains.kotlin.descriptors

import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.types.KotlinType

interface DeclarationDescriptor
interface ClassifierDescriptor : DeclarationDescriptor

/** A class; [containingDeclaration] is the class it is nested in, null for a top-level class. */
class ClassDescriptor internal constructor(val containingDeclaration: DeclarationDescriptor?) : ClassifierDescriptor
class ReceiverParameterDescriptor(val type: KotlinType)
class ValueParameterDescriptor(val name: Name, val type: KotlinType)

class FunctionDescriptor internal constructor(function: KtFunction) : DeclarationDescriptor {
  private val signature = function.signature()
  val extensionReceiverParameter = signature.first?.let(::ReceiverParameterDescriptor)
  val valueParameters = signature.second.map { ValueParameterDescriptor(Name(it.first), it.second) }
  val returnType: KotlinType? = signature.third
}

/** A function's descriptor; null for other declarations. */
internal fun KtDeclaration.makeDescriptor(): DeclarationDescriptor? = (this as? KtFunction)?.let(::FunctionDescriptor)
