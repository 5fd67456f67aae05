// Stand-in for the Kotlin compiler's descriptor utilities: the name of a type whose class is in package kotlin.
package org.jetbrains.kotlin.js.descriptorUtils

import org.jetbrains.kotlin.idea.base.utils.fqname.fqName
import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.types.KotlinType

fun KotlinType.getNameIfStandardType(): Name? =
  fqName?.asString()?.takeIf { it.substringBeforeLast('.', "") == "kotlin" }?.let { Name(it.removePrefix("kotlin.")) }
