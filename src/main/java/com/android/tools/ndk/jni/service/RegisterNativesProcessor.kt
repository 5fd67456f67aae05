/*
 * Reads RegisterNatives calls in C/C++ and pairs each registered JVM method with the function that
 * implements it. For one call, the class argument is typed through JniInfoInferencer and the
 * methods argument is resolved to a variable with a brace initializer. Each entry of that table
 * then yields the method's class, name and signature and the function it points to. All of this
 * runs inside handleRegisterNative.
 */
package com.android.tools.ndk.jni.service

import com.android.tools.ndk.jni.model.ClassTypeInfo
import com.android.tools.ndk.jni.model.JvmMethodId
import com.android.tools.ndk.jni.model.JvmObjectType
import com.android.tools.ndk.jni.model.NativeMethodInfo
import com.android.tools.ndk.jni.model.RegisterNativesCall
import com.android.tools.ndk.jni.model.toJniCall
import com.android.tools.ndk.jni.utils.findAllJniCalls
import com.android.tools.ndk.jni.utils.handleRegisterNative
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.util.containers.BidirectionalMultiMap
import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCCastExpression
import com.jetbrains.cidr.lang.psi.OCCompoundInitializer
import com.jetbrains.cidr.lang.psi.OCDeclarator
import com.jetbrains.cidr.lang.psi.OCExpression
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration
import com.jetbrains.cidr.lang.psi.OCReferenceExpression

/** Reads the method tables that RegisterNatives calls bind. */
@Service(Service.Level.PROJECT)
class RegisterNativesProcessor private constructor(private val project: Project) {
  /**
   * Recomputed on each read, though findAllJniCalls caches its answer for one second.
   */
  val allCallsToRegisterNatives: List<OCCallExpression>
    get() = project.findAllJniCalls("RegisterNatives")

  /** [jvmMethodIdToOcFunction] is null when the class or the table of the call can't be read. */
  class Result(val jvmMethodIdToOcFunction: BidirectionalMultiMap<JvmMethodId, NativeMethodInfo>?)

  /**
   * Null when the call is not a RegisterNatives call; a Result with a null map when its class or
   * table can't be read.
   */
  fun process(callExpression: OCCallExpression): Result? = handleRegisterNative {
    val call = callExpression.toJniCall() as? RegisterNativesCall ?: return@handleRegisterNative null
    Result(readMethodTable(call))
  }

  private fun readMethodTable(call: RegisterNativesCall): BidirectionalMultiMap<JvmMethodId, NativeMethodInfo>? {
    // Only a class handle whose type is an object type is accepted.
    val classType = with(JniInfoInferencer.getInstance(project)) {
      (call.classExpression.inferTypeInfo() as? ClassTypeInfo)?.classType as? JvmObjectType
    } ?: return null
    // The table must be the name of a declared variable with a compound initializer; any other
    // expression gives null.
    val table = ((call.methodsExpression as? OCReferenceExpression)?.reference?.resolve() as? OCDeclarator)
      ?.initializer as? OCCompoundInitializer ?: return null
    val map = BidirectionalMultiMap<JvmMethodId, NativeMethodInfo>()
    for (entry in table.initializerExpressions) {
      // Entries that are not a brace list of exactly three values (name, signature, function) are
      // skipped.
      val (name, signature, function) = (entry as? OCCompoundInitializer)?.initializerExpressions?.takeIf { it.size == 3 } ?: continue
      // Casts around the function are stripped first, so an entry such as (void *) f still
      // resolves to f.
      val declaration = (function.withoutCasts() as? OCReferenceExpression)?.reference?.resolve() as? OCFunctionDeclaration ?: continue
      // An entry is skipped when its name or signature is not a string literal; one id may map to
      // several functions and back.
      map.put(
        JvmMethodId(classType.name, name.getStringLiteral() ?: continue, signature.getStringLiteral() ?: continue),
        NativeMethodInfo.fromFunction(declaration)
      )
    }
    return map
  }

  /**
   * Recursive, so nested casts are all removed.
   */
  private fun OCExpression.withoutCasts(): OCExpression = (this as? OCCastExpression)?.operand?.withoutCasts() ?: this

  companion object {
    @JvmStatic
    fun getInstance(project: Project): RegisterNativesProcessor = project.getService(RegisterNativesProcessor::class.java)
  }
}
