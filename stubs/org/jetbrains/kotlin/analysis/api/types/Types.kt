// Stand-in for the Kotlin analysis API's types: a view of the K1 type read off the same declared type text.
package org.jetbrains.kotlin.analysis.api.types

import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.types.KotlinType

abstract class KaType

class KaClassType internal constructor(internal val type: KotlinType) : KaType() {
  val classId = type.classFqName.asString().split('.').let {
    ClassId(FqName(it.dropLast(type.classCount).joinToString(".")), FqName(it.takeLast(type.classCount).joinToString(".")))
  }
  val typeArguments = type.arguments.map { KaTypeProjection(KaClassType(it.type)) }
  override fun toString() = type.toString()
}

class KaTypeProjection(val type: KaType?)
