package com.android.tools.ndk.jni.model

import com.android.tools.ndk.jni.service.SimpleNativeMethodId
import com.android.tools.ndk.jni.utils.isStatic
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiField
import com.intellij.psi.PsiMethod
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration
import com.jetbrains.cidr.lang.symbols.OCSymbolKind
import com.jetbrains.cidr.lang.symbols.symtable.OCGlobalProjectSymbolsCache
import org.jetbrains.kotlin.psi.KtFunction

/** A method on either side of JNI: a Java or Kotlin method, or a C/C++ function. */
abstract class MethodInfo {
  abstract val psiElement: PsiElement
  abstract val nameIdentifier: PsiElement

  companion object {
    @JvmStatic
    fun fromPsiElement(element: PsiElement): MethodInfo? = when (element) {
      is PsiMethod -> JvmMethodInfo.fromJavaMethod(element)
      is KtFunction -> JvmMethodInfo.fromKotlinFunction(element)
      is OCFunctionDeclaration -> NativeMethodInfo.fromFunction(element)
      else -> null
    }
  }
}

/** The id of a C/C++ function that implements a native method. */
sealed interface NativeMethodId {
  val functionName: String
}

/** A function bound by name alone, as RegisterNatives binds it. */
data class FunctionNameNativeMethodId(override val functionName: String) : NativeMethodId

/** A C/C++ function; [isDefinition] when it has a body. */
data class NativeMethodInfo(
  val nativeMethodId: NativeMethodId,
  val isDefinition: Boolean,
  override val psiElement: OCFunctionDeclaration
) : MethodInfo() {
  override val nameIdentifier: PsiElement get() = psiElement.nameIdentifier

  companion object {
    @JvmStatic
    fun fromFunction(function: OCFunctionDeclaration) = NativeMethodInfo(
      JniNativeMethodId.fromFunctionName(function.name) ?: FunctionNameNativeMethodId(function.name),
      function.body != null,
      function
    )
  }
}

/**
 * The native method [methodName] of [className] as the JVM links it by name: the short JNI name, or
 * the long one with the argument types when [argTypes] is given.
 */
data class JniNativeMethodId(
  val className: FullyQualifiedClassName,
  val methodName: String,
  val argTypes: List<JvmType>?
) : NativeMethodId {
  override val functionName: String
    get() = "Java_" + mangle(className.binaryName) + "_" + mangle(methodName) +
            (argTypes?.let { types -> "__" + mangle(types.joinToString("") { it.toJvmType() }) } ?: "")

  fun toSimpleNativeMethodId() = SimpleNativeMethodId(className, methodName)

  /** The C/C++ functions with this id's name. */
  fun findCxxDeclarations(project: Project): List<NativeMethodInfo> {
    val result = mutableListOf<NativeMethodInfo>()
    OCGlobalProjectSymbolsCache.processByQualifiedName(project, { symbol ->
      if (symbol.kind == OCSymbolKind.FUNCTION_DECLARATION || symbol.kind == OCSymbolKind.FUNCTION_PREDECLARATION) {
        (symbol.locateDefinition(project)?.parent as? OCFunctionDeclaration)?.let { result += NativeMethodInfo.fromFunction(it) }
      }
      true
    }, functionName)
    return result
  }

  companion object {
    /** Parses a JNI function name back into its id; null when [name] is not one. */
    @JvmStatic
    fun fromFunctionName(name: String): JniNativeMethodId? {
      val body = name.removePrefix("Java_").takeIf { it != name } ?: return null
      // "__" starts the arguments unless it is a separator followed by an escape (_0, _1, _2).
      val argsStart = Regex("__(?![012])").find(body)?.range?.first
      val classAndMethod = demangle(if (argsStart == null) body else body.substring(0, argsStart)) ?: return null
      val className = FullyQualifiedClassName.fromBinaryName(classAndMethod.substringBeforeLast('/', "")) ?: return null
      val methodName = classAndMethod.substringAfterLast('/').takeIf { it.isNotEmpty() } ?: return null
      val argTypes = argsStart?.let { JvmType.listFromJvmString(demangle(body.substring(it + 2)) ?: return null) ?: return null }
      return JniNativeMethodId(className, methodName, argTypes)
    }

    /** JNI name mangling: `/` → `_`, `_` → `_1`, `;` → `_2`, `[` → `_3`, other non-alphanumerics → `_0xxxx`. */
    private fun mangle(s: String) = buildString {
      for (c in s) {
        when {
          c == '/' -> append('_')
          c == '_' -> append("_1")
          c == ';' -> append("_2")
          c == '[' -> append("_3")
          c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' -> append(c)
          else -> append("_0").append(String.format("%04x", c.code))
        }
      }
    }

    private fun demangle(s: String): String? = buildString {
      var i = 0
      while (i < s.length) {
        if (s[i] != '_') {
          append(s[i++])
          continue
        }
        when (s.getOrNull(i + 1)) {
          '1' -> append('_')
          '2' -> append(';')
          '3' -> append('[')
          '0' -> {
            append(s.substring(i + 2).take(4).takeIf { it.length == 4 }?.toIntOrNull(16)?.toChar() ?: return null)
            i += 4
          }
          else -> {
            append('/')
            i--
          }
        }
        i += 2
      }
    }
  }
}

/** A JVM method as RegisterNatives names it: class, name and method descriptor. */
data class JvmMethodId(val className: FullyQualifiedClassName, val methodName: String, val methodType: String)

/** A C parameter, type to name. */
data class SimpleParameterDeclaration(val typeAndName: Pair<String, String>) {
  /** `JNIEnv *env`, `jint a`. */
  val text: String
    get() = typeAndName.let { (type, name) -> if (type.endsWith("*")) type + name else "$type $name" }

  override fun toString() = text
}

/** A Java field. */
data class JvmFieldInfo(val className: FullyQualifiedClassName, val name: String, val fieldType: JvmType, val isStatic: Boolean) {
  companion object {
    @JvmStatic
    fun fromPsiField(field: PsiField): JvmFieldInfo? {
      val className = field.containingClass?.let { FullyQualifiedClassName.fromJavaClass(it) } ?: return null
      return JvmFieldInfo(className, field.name, JvmType.fromJavaType(field.type) ?: return null, field.isStatic)
    }
  }
}
