/*
 * Describes a Java method or Kotlin function as JVM class, name, argument types and return type,
 * then turns that description into a JNI C/C++ stub. The companion factories read PSI inside a
 * read action and convert each parameter and the return type to JvmType. Any piece that cannot be
 * converted makes the whole factory return null instead of a partial signature. Kotlin functions
 * go through the Analysis API in K2 mode or through descriptors otherwise, and both paths end in
 * buildMethodInfo. Each instance records its file's modification stamp when built and derives from
 * args and returnType the JVM descriptor, the JNI function name and the native parameter list.
 */
package com.android.tools.ndk.jni.model

import com.android.sdklib.SdkVersionInfo
import com.android.tools.ndk.jni.service.JniMethodResolver
import com.android.tools.ndk.jni.utils.NameGenerator
import com.android.tools.ndk.jni.utils.containingJvmClass
import com.android.tools.ndk.jni.utils.jvmName
import com.android.tools.ndk.jni.utils.isNative
import com.android.tools.ndk.jni.utils.isStatic
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.util.ModificationTracker
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMethod
import org.jetbrains.kotlin.analysis.api.KaSession
import org.jetbrains.kotlin.analysis.api.analyze
import org.jetbrains.kotlin.analysis.api.permissions.allowAnalysisOnEdt
import org.jetbrains.kotlin.analysis.api.renderer.types.impl.KaTypeRendererForSource
import org.jetbrains.kotlin.analysis.api.symbols.KaFunctionSymbol
import org.jetbrains.kotlin.descriptors.FunctionDescriptor
import org.jetbrains.kotlin.idea.base.plugin.KotlinPluginModeProvider
import org.jetbrains.kotlin.idea.core.toDescriptor
import org.jetbrains.kotlin.idea.search.usagesSearch.descriptor
import org.jetbrains.kotlin.psi.KtConstructor
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.types.Variance
import org.jetbrains.kotlin.utils.addIfNotNull

/*
* JvmMethodInfo represents Java/Kotlin method information
*/
data class JvmMethodInfo(
  val className: FullyQualifiedClassName,
  val methodName: String,
  val args: List<Pair<String, JvmType>>,
  val returnType: JvmType,
  val isStatic: Boolean,
  val isNative: Boolean,
  val isConstructor: Boolean,
  override val psiElement: PsiElement
): MethodInfo(), ModificationTracker {

  companion object {
    /**
     * Name given to a Kotlin extension receiver when it is put in front of the value parameters as
     * an ordinary first argument.
     */
    const val RECEIVER_PARAMETER_NAME = "_receiver"

    @JvmStatic
    fun fromJavaMethod(method: PsiMethod) = runReadAction {
      // Returning null from the read-action lambda makes fromJavaMethod itself return null, so a
      // method with no containing class or an unnamed class yields no info.
      val containingClass = method.containingClass ?: return@runReadAction null
      val className = FullyQualifiedClassName.fromJavaClass(containingClass) ?: return@runReadAction null
      val args = mutableListOf<Pair<String, JvmType>>()
      method.parameterList.parameters.forEach {
        val type = JvmType.fromJavaType(it.type) ?: return@runReadAction null
        args.add(Pair(it.name, type))
      }
      // Constructors get the special JVM name <init> and VOID_TYPE as their return type, and are
      // never marked static or native.
      if (method.isConstructor) {
        JvmMethodInfo(
          className,
          "<init>",
          args,
          VOID_TYPE,
          isStatic = false,
          isNative = false,
          isConstructor = true,
          psiElement = method
        )
      } else {
        JvmMethodInfo(
          className,
          method.name,
          args,
          JvmType.fromJavaType(method.returnType ?: return@runReadAction null) ?: return@runReadAction null,
          isStatic = method.isStatic,
          isNative = method.isNative,
          isConstructor = false,
          psiElement = method
        )
      }
    }

    @JvmStatic
    fun fromKotlinFunction(function: KtFunction) = runReadAction {
      if (KotlinPluginModeProvider.isK2Mode()) {
        // allowAnalysisOnEdt lets the Analysis API session run even when this is called on the
        // event dispatch thread.
        allowAnalysisOnEdt {
          @Suppress("DEPRECATION")
          analyze(function) {
            fromKotlinFunctionByAnalysisApi(this, function)
          }
        }
      } else {
        fromKotlinFunctionByDescriptors(function)
      }
    }

    private fun fromKotlinFunctionByDescriptors(function: KtFunction): JvmMethodInfo? {
      val descriptor = function.descriptor as? FunctionDescriptor ?: return null

      // The non-local return exits the whole function, so an extension receiver whose type cannot
      // be converted drops the method entirely.
      val extensionReceiverType = descriptor.extensionReceiverParameter?.let {
        JvmType.fromKotlinType(it.type) ?: return null
      }

      val argsWithType = listOfNotNull(extensionReceiverType?.let { RECEIVER_PARAMETER_NAME to it }) + descriptor.valueParameters.map {
        Pair(it.name.asString(), JvmType.fromKotlinType(it.type) ?: return null)
      }

      val returnType = descriptor.returnType ?: return null

      return buildMethodInfo(
        function,
        argsWithType,
        JvmType.fromKotlinType(returnType, allowUnsignedType = true) ?: return null
      )
    }

    private fun fromKotlinFunctionByAnalysisApi(session: KaSession, function: KtFunction): JvmMethodInfo? {
      val semanticInfo = with(session) {
        // Only named functions and constructors are resolved to a symbol; any other KtFunction
        // kind yields null.
        when (function) {
          is KtNamedFunction -> function.symbol
          is KtConstructor<*> -> function.symbol as KaFunctionSymbol
          else -> return null
        }
      }

      val receiverType = semanticInfo.receiverParameter?.type?.let { JvmType.fromKtType(session, it) ?: return null }
      val argsWithType = listOfNotNull(receiverType?.let { RECEIVER_PARAMETER_NAME to it }) +
        semanticInfo.valueParameters.map {
          Pair(it.name.asString(), JvmType.fromKtType(session, it.returnType) ?: return null)
        }
      val returnType = JvmType.fromKtType(
        session, semanticInfo.returnType,
        allowUnsignedType = true
      ) ?: return null

      return buildMethodInfo(function, argsWithType, returnType)
    }

    private fun buildMethodInfo(
      function: KtFunction,
      argsWithType: List<Pair<String, JvmType>>,
      returnType: JvmType
    ): JvmMethodInfo? {
      // The owning JVM class and the JVM-level name both come from the PSI element; if either is
      // unknown there is nothing to name the native symbol after.
      val jvmClass = function.containingJvmClass ?: return null
      val jvmName = function.jvmName ?: return null
      return JvmMethodInfo(
        jvmClass, jvmName,
        argsWithType, returnType,
        isStatic = function.isStatic,
        isNative = function.isNative,
        isConstructor = false,
        psiElement = function
      )
    }
  }

  /**
   * Captured once at construction, so it is the fallback reference point after the element becomes
   * invalid.
   */
  private val modificationStamp = psiElement.containingFile.modificationStamp

  init {
    // The check runs only when JVM assertions are enabled; nameIdentifier and the human-readable
    // getters depend on these three element kinds.
    assert(psiElement is PsiMethod || psiElement is KtFunction || psiElement is PsiClass) {
      "JvmMethodInfo must be created from a valid PsiMethod, PsiClass, or KtFunction"
    }
  }

  override fun getModificationCount(): Long {
    // For an invalid element the count is the captured stamp plus one, so a caller that recorded
    // 40 sees 41 and treats the info as changed.
    return if (psiElement.isValid) psiElement.containingFile.modificationStamp else modificationStamp + 1
  }

  val isOverloadedNativeMethod: Boolean
    get() = if (psiElement.isValid) JniMethodResolver.getInstance(psiElement.project).isOverloaded(className, methodName) else false

  override val nameIdentifier: PsiElement
    get() {
      return when (psiElement) {
        is PsiMethod -> psiElement.nameIdentifier!!
        is KtFunction -> {
          // Constructors and other unnamed functions have no name identifier, so the function
          // element itself is returned.
          if (psiElement is KtNamedFunction) psiElement.nameIdentifier!! else psiElement
        }
        is PsiClass -> psiElement.nameIdentifier!!
        else -> throw AssertionError("impossible by constructor check")
      }
    }

  fun toJvmMethodId() = JvmMethodId(className, methodName, methodType)

  val humanReadableParameterTypes: List<String>
    get() {
      if (!psiElement.isValid) return emptyList()
      val result = mutableListOf<String>()
      when (psiElement) {
        is KtFunction -> {
          // K2 renders types with short names, while the descriptor path uses the Kotlin type's
          // toString, so the text can differ between modes.
          if (KotlinPluginModeProvider.isK2Mode()) {
            allowAnalysisOnEdt {
              @Suppress("DEPRECATION")
              analyze(psiElement) {
                // The labelled return leaves the getter with whatever has been collected so far,
                // which is an empty list at this point.
                val symbol = (psiElement as KtDeclaration).symbol as? KaFunctionSymbol ?: return result
                result.addIfNotNull(
                  symbol.receiverParameter?.type?.render(KaTypeRendererForSource.WITH_SHORT_NAMES, Variance.INVARIANT)
                )
                symbol.valueParameters.forEach {
                  result.add(it.returnType.render(KaTypeRendererForSource.WITH_SHORT_NAMES, Variance.INVARIANT))
                }
              }
            }
          } else {
            val descriptor = (psiElement as KtDeclaration).toDescriptor() as? FunctionDescriptor ?: return result
            // The extension receiver, when present, is listed first, matching its position in
            // args.
            result.addIfNotNull(descriptor.extensionReceiverParameter?.type?.toString())
            descriptor.valueParameters.forEach {
              result.add(it.type.toString())
            }
          }
        }
        is PsiMethod -> {
          psiElement.parameterList.parameters.forEach {
            // Java parameter types are shown with their presentable text, as written in source.
            result.add(it.type.presentableText)
          }
        }
      }
      return result
    }

  val humanReadableReturnType: String?
    get() = when (psiElement) {
      is KtFunction -> {
        if (KotlinPluginModeProvider.isK2Mode()) {
          allowAnalysisOnEdt {
            @Suppress("DEPRECATION")
            analyze(psiElement) {
              ((psiElement as KtDeclaration).symbol as? KaFunctionSymbol)?.returnType
                ?.render(KaTypeRendererForSource.WITH_SHORT_NAMES, Variance.INVARIANT)
            }
          }
        } else {
          ((psiElement as KtDeclaration).toDescriptor() as? FunctionDescriptor)?.returnType?.toString()
        }
      }
      is PsiMethod -> psiElement.returnType?.presentableText
      is PsiClass -> "void"
      else -> null
    }

  val methodType: String
    get() = "(${args.joinToString(separator = "") { it.second.toJvmType() }})${returnType.toJvmType()}"

  val isKotlin: Boolean
    get() = psiElement is KtElement

  val description: String
    get() = "${methodName}(${args.joinToString { it.second.toShortJavaType() }})"

  @JvmOverloads
  fun generateNativeMethod(cpp: Boolean, eraseArgs: Boolean = !isOverloadedNativeMethod): String {
    // extern "C" stops C++ name mangling, so the exported symbol keeps the exact JNI name the JVM
    // looks up.
    val externDeclaration = if (cpp) "extern \"C\"\n" else ""
    val otherArgs = generateNativeParameterDeclarations()
    return externDeclaration + """
        JNIEXPORT ${returnType.toJniType()} JNICALL
        ${toJniNativeMethodId(eraseArgs).functionName}(${otherArgs.joinToString()}) {
            // TODO: implement $methodName()
        }
      """.trimIndent()
  }

  @JvmOverloads
  fun toJniNativeMethodId(eraseArgs: Boolean = !isOverloadedNativeMethod): JniNativeMethodId {
    return if (eraseArgs) {
      // A null argument list yields the short JNI name without any signature suffix.
      JniNativeMethodId(className, methodName, null)
    } else {
      JniNativeMethodId(className, methodName, args.map { it.second })
    }
  }

  fun generateNativeParameterDeclarations(): List<SimpleParameterDeclaration> {
    // The generator is seeded with env and clazz or thiz so no Java parameter name can collide
    // with the two leading JNI parameters.
    val nameGen = NameGenerator("env", if (isStatic) "clazz" else "thiz")
    return (listOf(
      "JNIEnv *" to "env",
      if (isStatic) "jclass" to "clazz" else "jobject" to "thiz",
    ) + args.map {
      // Parameter names are converted from camel case to underscore form before being made unique,
      // and each type is mapped to its JNI C type.
      it.second.toJniType() to nameGen.generateUniqueName(SdkVersionInfo.camelCaseToUnderlines(it.first))
    }).map {
      SimpleParameterDeclaration(it)
    }
  }

}
