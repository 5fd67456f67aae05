// Stand-in for the Kotlin plug-in's core utilities: a declaration's K1 descriptor.
package org.jetbrains.kotlin.idea.core

import org.jetbrains.kotlin.descriptors.DeclarationDescriptor
import org.jetbrains.kotlin.descriptors.makeDescriptor
import org.jetbrains.kotlin.psi.KtDeclaration

fun KtDeclaration.toDescriptor(): DeclarationDescriptor? = makeDescriptor()
