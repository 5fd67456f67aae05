// Stand-in for the Kotlin compiler's K1 type utilities: supertypes from the built-in throwables' chain, then kotlin.Any.
package org.jetbrains.kotlin.types.typeUtil

import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.types.KotlinType
import org.jetbrains.kotlin.types.SimpleType

private val SUPERCLASS = ("Exception:Throwable Error:Throwable RuntimeException:Exception " +
  "IllegalStateException:RuntimeException IllegalArgumentException:RuntimeException").split(' ')
  .associate { "kotlin." + it.substringBefore(':') to "kotlin." + it.substringAfter(':') }

fun KotlinType.supertypes(): Collection<KotlinType> {
  val fq = classFqName.asString()
  return (generateSequence(SUPERCLASS[fq]) { SUPERCLASS[it] }.toList() + "kotlin.Any" - fq).map { SimpleType(FqName(it), emptyList(), false) }
}
