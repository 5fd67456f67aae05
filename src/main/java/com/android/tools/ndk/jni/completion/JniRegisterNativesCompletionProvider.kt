/*
 * Suggests native methods for an initializer that is passed to a single RegisterNatives call. The
 * caret must sit inside a compound initializer whose enclosing declarator is referenced by exactly
 * one such call. The Java class named in that call is inferred, and its native methods that the
 * resolver cannot match to any existing native function are offered. Choosing one inserts its name
 * and rewrites the initializer's second element with the quoted method type.
 */
package com.android.tools.ndk.jni.completion

import com.android.tools.ndk.jni.model.JvmMethodInfo
import com.android.tools.ndk.jni.model.RegisterNativesCall
import com.android.tools.ndk.jni.model.toJniCall
import com.android.tools.ndk.jni.service.JniInfoInferencer
import com.android.tools.ndk.jni.service.JniMethodResolver
import com.android.tools.ndk.jni.utils.isNative
import com.android.tools.ndk.jni.utils.narrowDown
import com.android.tools.ndk.jni.utils.quoted
import com.android.tools.ndk.jni.utils.reportJniPerf
import com.google.wireless.android.sdk.stats.JniInspectionEvent
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.openapi.progress.ProgressManager
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiMethod
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.ProcessingContext
import com.jetbrains.cidr.lang.OCLanguageUtilsBase
import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCCompoundInitializer
import com.jetbrains.cidr.lang.psi.OCDeclarator
import com.jetbrains.cidr.lang.psi.OCLiteralExpression
import com.jetbrains.cidr.lang.refactoring.util.OCChangeUtil

class JniRegisterNativesCompletionProvider : CompletionProvider<CompletionParameters>() {

  override fun addCompletions(
    parameters: CompletionParameters, context: ProcessingContext, result: CompletionResultSet
  ) {
    // With C++ support off, the OC PSI used below is unavailable, so no items are added.
    if (OCLanguageUtilsBase.isCppSupportDisabled(parameters.position.project)) return
    parameters.position.project.reportJniPerf(JniInspectionEvent.JniInspectionType.REGISTER_NATIVES_COMPLETION_EVENT) {
      val methodTypeLiteral: OCLiteralExpression?
      val methodInitializer = parameters.originalPosition?.let {
        PsiTreeUtil.getParentOfType(it, OCCompoundInitializer::class.java, true)
      } ?: return
      // Only the second element is rewritten on insert; if it is missing or not a literal, only
      // the name is inserted.
      methodTypeLiteral = methodInitializer.initializerExpressions.getOrNull(1) as? OCLiteralExpression
      val declarator = PsiTreeUtil.getParentOfType(methodInitializer, OCDeclarator::class.java, true)
        ?: return
      // Every reference is mapped to its enclosing call and duplicates are removed. Zero or
      // several distinct calls, or a call that is not RegisterNatives, end completion.
      val registerCall = ReferencesSearch.search(
        declarator, GlobalSearchScope.projectScope(declarator.project).narrowDown(declarator.project, "RegisterNatives")
      ).asSequence().mapNotNull {
        // Throws if completion was cancelled, so a long reference search stops early.
        ProgressManager.checkCanceled()
        PsiTreeUtil.getParentOfType(it.element, OCCallExpression::class.java, true)
      }.distinct().singleOrNull()?.toJniCall() as? RegisterNativesCall ?: return

      val inferencer = JniInfoInferencer.getInstance(declarator.project)
      val type = with(inferencer) { registerCall.classExpression.inferJvmClassType() }
      // If the class type cannot be inferred or found, nothing is suggested.
      val psiClass = type?.let { with(inferencer) { it.findPsiClass() } } ?: return

      val resolver = JniMethodResolver.getInstance(declarator.project)

      for (method in psiClass.methods) {
        if (!method.isNative) continue
        if (isAlreadyLinked(method, resolver)) continue
        // Methods whose info cannot be built are skipped by continue.
        result.addElement(
          JvmMethodInfo.fromJavaMethod(method)?.toLookupItem(parameters, psiClass, methodTypeLiteral) { reportJniUsage() } ?: continue
        )
      }
    }
  }

  /**
   * False when no info can be built, so such methods are never treated as linked.
   */
  private fun isAlreadyLinked(
    method: PsiMethod,
    resolver: JniMethodResolver
  ) = JvmMethodInfo.fromJavaMethod(method)?.let { resolver.resolveJavaOrKotlinMethod(it).any() } == true
}

/**
 * A lookup item for this method: its name, with its method type as tail text. Inserting it calls
 * [onInsert] and writes the quoted method type into [methodTypeLiteral] when there is one.
 */
private fun JvmMethodInfo.toLookupItem(
  parameters: CompletionParameters,
  psiClass: PsiClass,
  methodTypeLiteral: OCLiteralExpression?,
  onInsert: () -> Unit
): LookupElement =
  LookupElementBuilder.create(methodName)
    .withTailText(" $methodType")
    .withInsertHandler { context, _ ->
      onInsert()
      // The range was captured before insertion and covers the whole literal, including its
      // quotes, which the quoted type replaces.
      methodTypeLiteral?.textRange?.let {
        OCChangeUtil.changeText(psiClass.project, context.file, it.startOffset, it.endOffset - it.startOffset, methodType.quoted(), false)
      }
    }
