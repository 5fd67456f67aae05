// Stand-in for the Kotlin plug-in's PSI utilities.
package org.jetbrains.kotlin.psi.psiUtil

import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtDeclaration

val KtDeclaration.containingClassOrObject: KtClassOrObject?
  get() = generateSequence(parent) { it.parent }.firstOrNull { it is KtClassOrObject } as KtClassOrObject?
