// Stand-in for the Kotlin analysis API's types: a view of the K1 type read off the same declared type text.
package org.jetbrains.kotlin.analysis.api.types

import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.types.KotlinType

abstract class KaType

class KaClassType internal constructor(internal val type: KotlinType) : KaType() {
  val classId = ClassId(type.classFqName)
  val typeArguments = type.arguments.map { KaTypeProjection(KaClassType(it.type)) }
  override fun toString() = type.toString()
}

class KaTypeProjection(val type: KaType?)
