// Stand-in for the Kotlin plug-in's file facade naming: the JVM class holding a file's top-level declarations.
package org.jetbrains.kotlin.fileClasses

import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.psi.KtFile

val KtFile.javaFileFacadeFqName: FqName
  get() = FqName(listOf(packageFqName.asString(), (name.removeSuffix(".kt").replaceFirstChar { it.uppercaseChar() }
    .replace(Regex("\\W"), "_") + "Kt")).filter { it.isNotEmpty() }.joinToString("."))
