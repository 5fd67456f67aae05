// Stand-in for the Kotlin plug-in's fq name utilities: the class fq name of a K1 type.
package org.jetbrains.kotlin.idea.base.utils.fqname

import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.types.KotlinType

val KotlinType.fqName: FqName? get() = classFqName
