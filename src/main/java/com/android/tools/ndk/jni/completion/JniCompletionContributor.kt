/*
 * Picks at most one JNI completion provider per request from where the caret sits: in a
 * method-name literal of a JNINativeMethod entry, or outside any function and any literal. Every
 * other position, and any file that is not an OCFile, gets no variants.
 */
package com.android.tools.ndk.jni.completion

import com.android.tools.ndk.jni.utils.isMethodNameInJniNativeMethodInitializer
import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.ProcessingContext
import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration
import com.jetbrains.cidr.lang.psi.OCLiteralExpression

/**
 * Hands completion in C/C++ files to the JNI providers: the method name of a JNINativeMethod entry to
 * [JniRegisterNativesCompletionProvider], a position outside any function and any literal to
 * [UnimplementedJniMethodStubProvider].
 */
class JniCompletionContributor : CompletionContributor() {
  private val registerNativesProvider = JniRegisterNativesCompletionProvider()
  private val stubProvider = UnimplementedJniMethodStubProvider()

  override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
    val position = parameters.position
    if (position.containingFile !is OCFile) return
    // With strict set to false, the position itself counts when it is the literal.
    val literal = PsiTreeUtil.getParentOfType(position, OCLiteralExpression::class.java, false)
    when {
      // Comparing with true also covers a null literal, leaving that case to the next branch.
      literal?.isMethodNameInJniNativeMethodInitializer(true) == true ->
        registerNativesProvider.addCompletionVariants(parameters, ProcessingContext(), result)
      // A literal outside any function, such as an entry's signature, matches neither branch.
      literal == null && PsiTreeUtil.getParentOfType(position, OCFunctionDeclaration::class.java, false) == null ->
        stubProvider.addCompletionVariants(parameters, ProcessingContext(), result)
    }
  }
}
