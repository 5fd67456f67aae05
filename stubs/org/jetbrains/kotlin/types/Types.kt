// Stand-in for the Kotlin compiler's K1 types: a class type with its arguments and nullability.
package org.jetbrains.kotlin.types

import org.jetbrains.kotlin.name.FqName

abstract class KotlinType internal constructor(
  internal val classFqName: FqName, val arguments: List<TypeProjection>, val isMarkedNullable: Boolean,
) {
  /** The type with short names, as the source renderer writes it. */
  override fun toString(): String = classFqName.asString().substringAfterLast('.') +
    (if (arguments.isEmpty()) "" else arguments.joinToString(", ", "<", ">") { it.type.toString() }) + if (isMarkedNullable) "?" else ""
}

class SimpleType internal constructor(fqName: FqName, arguments: List<TypeProjection>, nullable: Boolean) :
  KotlinType(fqName, arguments, nullable)

class TypeProjection(val type: KotlinType)

enum class Variance { INVARIANT }
