package com.android.tools.ndk.jni.completion

import com.android.tools.ndk.jni.service.JniMethodResolver
import com.android.tools.ndk.jni.utils.hasJniHeader
import com.android.tools.ndk.jni.utils.isCpp
import com.android.tools.ndk.jni.utils.reportJniPerf
import com.google.wireless.android.sdk.stats.JniInspectionEvent
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.util.PlatformIcons
import com.intellij.util.ProcessingContext
import com.jetbrains.cidr.lang.OCLanguageUtilsBase
import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.cidr.lang.refactoring.util.OCChangeUtil

/**
 * Provides quick-completion stub for native methods that don't have a body yet.
 */
class UnimplementedJniMethodStubProvider : CompletionProvider<CompletionParameters>() {

  override fun addCompletions(
    parameters: CompletionParameters, context: ProcessingContext, result: CompletionResultSet
  ) {
    if (OCLanguageUtilsBase.isCppSupportDisabled(parameters.position.project)) return
    parameters.position.project.reportJniPerf(JniInspectionEvent.JniInspectionType.JNI_FUNCTION_STUB_COMPLETION_EVENT) {
      val project = parameters.position.project
      val resolver = JniMethodResolver.getInstance(project)
      // Keeps native methods with no resolved definition, so a method that only has a declaration
      // still gets a stub.
      val unimplementedMethods = resolver.getAllJavaOrKotlinNativeMethods().filter { info ->
        resolver.resolveJavaOrKotlinMethod(info).none { it.isDefinition }
      }
      result.addAllElements(
        unimplementedMethods.map { info ->
          LookupElementBuilder.create("${info.className.shortName}.${info.description}")
            .withBoldness(true)
            .withCaseSensitivity(false)
            .withLookupString("jniexport")
            .withLookupString(info.toJniNativeMethodId().functionName)
            .withTailText(" JNI function definition")
            .withIcon(PlatformIcons.FUNCTION_ICON)
            .withInsertHandler { ctx, item ->
              reportJniUsage()
              // The header is inserted before the stub text, so the stub offset is shifted by the
              // header length. The completed prefix at ctx.startOffset is replaced with the
              // generated definition.
              val ocFile = ctx.file as OCFile
              val startOffset = ctx.startOffset
              val replacementLength = ctx.tailOffset - ctx.startOffset
              val insertedHeaderLength = insertJniHeaderIfNeeded(ocFile)
              // The generated definition depends on whether the file is C or C++.
              val skeletonImpl = info.generateNativeMethod(ctx.file.isCpp)
              OCChangeUtil.changeText(project, ocFile,
                                      startOffset + insertedHeaderLength, replacementLength, skeletonImpl, true)
            }
        }
      )
    }
  }

  companion object {
    /** Inserts JNI header if needed and returns the char count of inserted text. */
    fun insertJniHeaderIfNeeded(ocFile: OCFile): Int {
      // In case #include <jni.h> is missing, insert it after the last #include'd header.
      if (ocFile.hasJniHeader()) return 0

      // With no include directives, the offset 0 also selects the top-of-file form of the header
      // text.
      val lastInclude = ocFile.findIncludeDirectives().lastOrNull()
      val insertIncludeLocation = lastInclude?.textRange?.endOffset ?: 0
      // If we have no include at all, insert at top of the file, followed by an empty line for clarity.
      // Otherwise, we just add the include directive as a new line after the last include directive.
      val insertedHeader = if (insertIncludeLocation == 0) "#include <jni.h>\n\n" else "\n#include <jni.h>"
      OCChangeUtil.changeText(ocFile.project, ocFile, insertIncludeLocation, 0, insertedHeader, true)
      // The callers shift later offsets by this length. For example, the "\n#include <jni.h>" form
      // adds 17 characters.
      return insertedHeader.length
    }
  }
}
