// Stand-in for the Kotlin plug-in's usages-search utilities: a declaration's K1 descriptor.
package org.jetbrains.kotlin.idea.search.usagesSearch

import org.jetbrains.kotlin.descriptors.DeclarationDescriptor
import org.jetbrains.kotlin.descriptors.makeDescriptor
import org.jetbrains.kotlin.psi.KtDeclaration

val KtDeclaration.descriptor: DeclarationDescriptor? get() = makeDescriptor()
