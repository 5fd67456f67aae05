// Stand-in for the Kotlin compiler's K1 types: a class type with its arguments, nullability and nesting.
package org.jetbrains.kotlin.types

import org.jetbrains.kotlin.descriptors.ClassDescriptor
import org.jetbrains.kotlin.descriptors.ClassifierDescriptor
import org.jetbrains.kotlin.name.FqName

/** [classCount] is the number of classes at the end of [classFqName]: 2 for `a.Outer.Inner`. */
abstract class KotlinType internal constructor(
  internal val classFqName: FqName, val arguments: List<TypeProjection>, val isMarkedNullable: Boolean, internal val classCount: Int,
) {
  val constructor = TypeConstructor((2..classCount).fold(ClassDescriptor(null)) { outer, _ -> ClassDescriptor(outer) })

  /** The type with short names, as the source renderer writes it. */
  override fun toString(): String = classFqName.asString().substringAfterLast('.') +
    (if (arguments.isEmpty()) "" else arguments.joinToString(", ", "<", ">") { it.type.toString() }) + if (isMarkedNullable) "?" else ""
}

class SimpleType internal constructor(fqName: FqName, arguments: List<TypeProjection>, nullable: Boolean, classCount: Int = 1) :
  KotlinType(fqName, arguments, nullable, classCount)

class TypeConstructor(val declarationDescriptor: ClassifierDescriptor?)

class TypeProjection(val type: KotlinType)

enum class Variance { INVARIANT }
