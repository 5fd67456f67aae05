/*
 * Recognizes calls through the JNI function table in C and C++ code and turns each one into a
 * typed JniCall that holds the PSI expressions of its arguments. toJniCall first rejects callees
 * whose name is not in recognizedJniFunctions, then, inside a cached computation, checks that the
 * qualifier really is a JNIEnv, strips the env argument in C, and picks a subclass by function
 * name. For names that encode a type, extractPrimitiveType supplies the primitive type, while
 * object forms pass null. Too few arguments make the result null instead of throwing. The sealed
 * hierarchy separates calls that yield a JVM value (ReturnJvmValueCall, with JvmMethodCall for
 * Call*Method) from calls that only look up IDs, register natives or write values.
 */
package com.android.tools.ndk.jni.model

import com.android.tools.ndk.jni.utils.asJniFeatureKey
import com.android.tools.ndk.jni.utils.createCacheResult
import com.android.tools.ndk.jni.utils.resolveRealTypeName
import com.intellij.openapi.application.runReadAction
import com.intellij.psi.util.CachedValuesManager
import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCExpression
import com.jetbrains.cidr.lang.psi.OCQualifiedExpression
import java.util.NoSuchElementException

/**
 * The same string is turned into a key with asJniFeatureKey twice, once for getCachedValue and
 * once for createCacheResult, so both calls in toJniCall must keep using this one constant.
 */
private const val JNI_CALL_KEY = "ANDROID_STUDIO_JNI_CALL"

/**
 * Acts as a cheap filter that toJniCall applies before any type resolution or cache access. A
 * function name handled in the when of toJniCall must also be listed here, or it is rejected
 * first. A name listed here but missing from the when falls to its else branch and yields null.
 */
private val recognizedJniFunctions = setOf(
    "RegisterNatives",
    "FindClass",
    "GetMethodID",
    "GetStaticMethodID",
    "GetFieldID",
    "GetStaticFieldID",
    "GetSuperclass",
    "AllocObject",
    "GetObjectClass",
    "NewObject",
    "NewObjectA",
    "NewObjectV",
    "GetStaticBooleanField",
    "GetStaticByteField",
    "GetStaticCharField",
    "GetStaticShortField",
    "GetStaticIntField",
    "GetStaticLongField",
    "GetStaticFloatField",
    "GetStaticDoubleField",
    "GetStaticObjectField",
    "GetBooleanField",
    "GetByteField",
    "GetCharField",
    "GetShortField",
    "GetIntField",
    "GetLongField",
    "GetFloatField",
    "GetDoubleField",
    "GetObjectField",
    "CallVoidMethod",
    "CallBooleanMethod",
    "CallByteMethod",
    "CallCharMethod",
    "CallShortMethod",
    "CallIntMethod",
    "CallLongMethod",
    "CallFloatMethod",
    "CallDoubleMethod",
    "CallObjectMethod",
    "CallVoidMethodA",
    "CallBooleanMethodA",
    "CallByteMethodA",
    "CallCharMethodA",
    "CallShortMethodA",
    "CallIntMethodA",
    "CallLongMethodA",
    "CallFloatMethodA",
    "CallDoubleMethodA",
    "CallObjectMethodA",
    "CallVoidMethodV",
    "CallBooleanMethodV",
    "CallByteMethodV",
    "CallCharMethodV",
    "CallShortMethodV",
    "CallIntMethodV",
    "CallLongMethodV",
    "CallFloatMethodV",
    "CallDoubleMethodV",
    "CallObjectMethodV",
    "CallNonvirtualVoidMethod",
    "CallNonvirtualBooleanMethod",
    "CallNonvirtualByteMethod",
    "CallNonvirtualCharMethod",
    "CallNonvirtualShortMethod",
    "CallNonvirtualIntMethod",
    "CallNonvirtualLongMethod",
    "CallNonvirtualFloatMethod",
    "CallNonvirtualDoubleMethod",
    "CallNonvirtualObjectMethod",
    "CallNonvirtualVoidMethodA",
    "CallNonvirtualBooleanMethodA",
    "CallNonvirtualByteMethodA",
    "CallNonvirtualCharMethodA",
    "CallNonvirtualShortMethodA",
    "CallNonvirtualIntMethodA",
    "CallNonvirtualLongMethodA",
    "CallNonvirtualFloatMethodA",
    "CallNonvirtualDoubleMethodA",
    "CallNonvirtualObjectMethodA",
    "CallNonvirtualVoidMethodV",
    "CallNonvirtualBooleanMethodV",
    "CallNonvirtualByteMethodV",
    "CallNonvirtualCharMethodV",
    "CallNonvirtualShortMethodV",
    "CallNonvirtualIntMethodV",
    "CallNonvirtualLongMethodV",
    "CallNonvirtualFloatMethodV",
    "CallNonvirtualDoubleMethodV",
    "CallNonvirtualObjectMethodV",
    "CallStaticVoidMethod",
    "CallStaticBooleanMethod",
    "CallStaticByteMethod",
    "CallStaticCharMethod",
    "CallStaticShortMethod",
    "CallStaticIntMethod",
    "CallStaticLongMethod",
    "CallStaticFloatMethod",
    "CallStaticDoubleMethod",
    "CallStaticObjectMethod",
    "CallStaticVoidMethodA",
    "CallStaticBooleanMethodA",
    "CallStaticByteMethodA",
    "CallStaticCharMethodA",
    "CallStaticShortMethodA",
    "CallStaticIntMethodA",
    "CallStaticLongMethodA",
    "CallStaticFloatMethodA",
    "CallStaticDoubleMethodA",
    "CallStaticObjectMethodA",
    "CallStaticVoidMethodV",
    "CallStaticBooleanMethodV",
    "CallStaticByteMethodV",
    "CallStaticCharMethodV",
    "CallStaticShortMethodV",
    "CallStaticIntMethodV",
    "CallStaticLongMethodV",
    "CallStaticFloatMethodV",
    "CallStaticDoubleMethodV",
    "CallStaticObjectMethodV",
    "GetArrayLength",
    "NewBooleanArray",
    "NewByteArray",
    "NewCharArray",
    "NewShortArray",
    "NewIntArray",
    "NewLongArray",
    "NewFloatArray",
    "NewDoubleArray",
    "NewObjectArray",
    "GetObjectArrayElement",
    "SetObjectArrayElement",
    "GetBooleanArrayElements",
    "GetByteArrayElements",
    "GetCharArrayElements",
    "GetShortArrayElements",
    "GetIntArrayElements",
    "GetLongArrayElements",
    "GetFloatArrayElements",
    "GetDoubleArrayElements",
    "ReleaseBooleanArrayElements",
    "ReleaseByteArrayElements",
    "ReleaseCharArrayElements",
    "ReleaseShortArrayElements",
    "ReleaseIntArrayElements",
    "ReleaseLongArrayElements",
    "ReleaseFloatArrayElements",
    "ReleaseDoubleArrayElements",
    "GetBooleanArrayRegion",
    "GetByteArrayRegion",
    "GetCharArrayRegion",
    "GetShortArrayRegion",
    "GetIntArrayRegion",
    "GetLongArrayRegion",
    "GetFloatArrayRegion",
    "GetDoubleArrayRegion",
    "SetBooleanArrayRegion",
    "SetByteArrayRegion",
    "SetCharArrayRegion",
    "SetShortArrayRegion",
    "SetIntArrayRegion",
    "SetLongArrayRegion",
    "SetFloatArrayRegion",
    "SetDoubleArrayRegion",
    "SetStaticBooleanField",
    "SetStaticByteField",
    "SetStaticCharField",
    "SetStaticShortField",
    "SetStaticIntField",
    "SetStaticLongField",
    "SetStaticFloatField",
    "SetStaticDoubleField",
    "SetStaticObjectField",
    "SetBooleanField",
    "SetByteField",
    "SetCharField",
    "SetShortField",
    "SetIntField",
    "SetLongField",
    "SetFloatField",
    "SetDoubleField",
    "SetObjectField",
    "NewGlobalRef",
    "NewLocalRef",
    "NewWeakGlobalRef"
)

/**
 * Cuts the fixed prefix and suffix off a JNI function name and maps what remains to a primitive
 * type. For example, "GetStaticIntField" with "GetStatic" and "Field" leaves "Int", which gives
 * INT_TYPE.
 */
private fun extractPrimitiveType(typeName: String, prefix: String, suffix: String): JvmPrimitiveType {
  // removePrefix and removeSuffix do nothing when the text does not match. So "CallIntMethodA"
  // with suffix "Method" would leave "IntMethodA", which is why the A and V forms pass "MethodA"
  // and "MethodV".
  val primitiveName = typeName.removePrefix(prefix).removeSuffix(suffix)
  // Any leftover outside these nine words throws IllegalArgumentException, which toJniCall does
  // not catch. Each caller must therefore pass a prefix and suffix that fit every name of its when
  // branch exactly.
  return when (primitiveName) {
    "Int" -> INT_TYPE
    "Byte" -> BYTE_TYPE
    "Char" -> CHAR_TYPE
    "Long" -> LONG_TYPE
    "Void" -> VOID_TYPE
    "Float" -> FLOAT_TYPE
    "Short" -> SHORT_TYPE
    "Boolean" -> BOOLEAN_TYPE
    "Double" -> DOUBLE_TYPE
    else -> throw IllegalArgumentException("Unexpected primitive type name $typeName.")
  }
}

/**
 * Returns the [JniCall] represented by [this] [OCCallExpression] if it is a JNI function call, or null otherwise.
 */
fun OCCallExpression.toJniCall(): JniCall? {
  // PSI may only be read under the read lock, so all work, including the cache lookup, runs inside
  // runReadAction and the lambda's value is what the function returns.
  return runReadAction {
    // Only qualified callees such as env->FindClass or (*env)->FindClass can be JNI table calls,
    // so a plain function call returns null at once.
    val funExpr = firstChild as? OCQualifiedExpression ?: return@runReadAction null
    // identifyingElement is the member name after the arrow or dot. It may be absent, giving null,
    // which is not in the set and so returns null.
    val functionName = funExpr.identifyingElement?.text
    // This name check and the validity check run before the cache, so calls with other names never
    // create a cached value on their element.
    if (functionName !in recognizedJniFunctions || !isValid) return@runReadAction null

    // The result, including null, is stored on this call expression under the JNI key. Later calls
    // on the same element reuse it until createCacheResult's result says it is stale.
    CachedValuesManager.getCachedValue<JniCall?>(this, JNI_CALL_KEY.asJniFeatureKey()) {
      createCacheResult(JNI_CALL_KEY.asJniFeatureKey()) {
        // The callee lookup is repeated inside the provider, because this lambda computes the
        // cached value separately from the pre-check above.
        val expression = firstChild as? OCQualifiedExpression ?: return@createCacheResult null
        // Without a resolvable qualifier type the call cannot be tied to a JNIEnv, so nothing is
        // cached but null.
        val qualifierType = expression.qualifier.resolvedType.resolveRealTypeName() ?: return@createCacheResult null
        // The token name is compared with "->" and "." below. A pointer type must pair with "->"
        // and a value type with ".".
        val indirection = expression.qualifyingTokenKind.name
        // Both languages end up with the same argument list. In C, (*env)->FindClass(env, "a/B")
        // has arguments [env, "a/B"], which become ["a/B"]. In C++, env->FindClass("a/B") already
        // has ["a/B"]. The indexes used below therefore mean the same in both.
        val actualArguments = if (containingOCFile.isCpp) {
          // In C++, JNIEnv is a class wrapping the function table, so the env is not passed as an argument.
          if (qualifierType == "*_JNIEnv" && indirection == "->" ||
              qualifierType == "_JNIEnv" && indirection == ".") arguments else return@createCacheResult null
        }
        else {
          // In C, JNIEnv is a pointer to the JNINativeInterface structure and is passed as the first argument, which is dropped.
          if (qualifierType == "*JNINativeInterface" && indirection == "->" ||
              qualifierType == "JNINativeInterface" && indirection == ".") {
            // A C call with no arguments lacks even the env argument, so it returns null instead
            // of going on with an empty list.
            arguments.takeIf { it.isNotEmpty() }?.drop(1) ?: return@createCacheResult null
          }
          else {
            // The name matched a JNI function, but the qualifier is not the C JNI interface type
            // with a matching operator, for example a user struct with a FindClass member, so it
            // is not a JNI call.
            return@createCacheResult null
          }
        }

        // Fixed indexes such as actualArguments[2] throw IndexOutOfBoundsException, and first()
        // throws NoSuchElementException, when the call has too few arguments. Both are caught
        // below. getOrNull and firstOrNull are used where a shorter list should still give a call
        // object with null fields.
        try {
          // Index meanings follow the JNI signatures after env is dropped. For example,
          // CallIntMethod(obj, mid, a, b) gives objectExpression obj, methodIdExpression mid,
          // argumentExpressions [a, b] and returnType INT_TYPE. Nonvirtual forms take obj, class
          // and methodID and then drop(3). Object-returning forms pass null as the type. The A and
          // V forms pass variant "A" or "V", and plain forms keep the default "".
          when (val name = expression.identifyingElement?.text ?: return@createCacheResult null) {
            // FIELD REGION
            "GetFieldID" ->
              GetFieldIdCall(this, actualArguments[0], actualArguments.getOrNull(1), actualArguments.getOrNull(2), false)
            "GetStaticFieldID" ->
              GetFieldIdCall(this, actualArguments[0], actualArguments.getOrNull(1), actualArguments.getOrNull(2), true)
            "SetStaticObjectField" ->
              SetFieldCall(this, actualArguments[0], actualArguments[1], actualArguments[2], null, true)
            "GetStaticObjectField" ->
              GetFieldCall(this, actualArguments[0], actualArguments[1], null, true)
            "GetStaticFloatField", "GetStaticLongField", "GetStaticDoubleField",
            "GetStaticBooleanField", "GetStaticShortField", "GetStaticCharField",
            "GetStaticByteField", "GetStaticIntField" ->
              GetFieldCall(this, actualArguments[0], actualArguments[1], extractPrimitiveType(name, "GetStatic", "Field"), true)
            "SetStaticByteField", "SetStaticBooleanField", "SetStaticShortField",
            "SetStaticDoubleField", "SetStaticLongField", "SetStaticFloatField",
            "SetStaticIntField", "SetStaticCharField" ->
              SetFieldCall(this, actualArguments[0], actualArguments[1], actualArguments[2], extractPrimitiveType(name, "SetStatic", "Field"), true)
            "SetShortField", "SetCharField", "SetDoubleField", "SetByteField", "SetIntField",
            "SetFloatField", "SetBooleanField", "SetLongField" ->
              SetFieldCall(this, actualArguments[0], actualArguments[1], actualArguments[2], extractPrimitiveType(name, "Set", "Field"), false)
            "SetObjectField" ->
              SetFieldCall(this, actualArguments[0], actualArguments[1], actualArguments[2], null, false)
            "GetObjectField" -> GetFieldCall(this, actualArguments[0], actualArguments[1], null, false)
            "GetByteField", "GetFloatField", "GetBooleanField", "GetIntField", "GetLongField",
            "GetCharField", "GetDoubleField", "GetShortField" -> GetFieldCall(this, actualArguments[0], actualArguments[1],
                                                                              extractPrimitiveType(name, "Get", "Field"), false)

            // METHOD REGION
            "GetMethodID" ->
              GetMethodIdCall(this, actualArguments[0], actualArguments.getOrNull(1), actualArguments.getOrNull(2), false)
            "GetStaticMethodID" ->
              GetMethodIdCall(this, actualArguments[0], actualArguments.getOrNull(1), actualArguments.getOrNull(2), true)
            "CallStaticObjectMethod" ->
              CallMethodCall(this, actualArguments[0], actualArguments[1], actualArguments.drop(2), null, true)
            "CallStaticObjectMethodA" ->
              CallMethodCall(this, actualArguments[0], actualArguments[1], actualArguments.drop(2), null, true, "A")
            "CallStaticObjectMethodV" ->
              CallMethodCall(this, actualArguments[0], actualArguments[1], actualArguments.drop(2), null, true, "V")
            "CallObjectMethod" ->
              CallMethodCall(this, actualArguments[0], actualArguments[1], actualArguments.drop(2), null, false)
            "CallObjectMethodA" ->
              CallMethodCall(this, actualArguments[0], actualArguments[1], actualArguments.drop(2), null, false, "A")
            "CallObjectMethodV" ->
              CallMethodCall(this, actualArguments[0], actualArguments[1], actualArguments.drop(2), null, false, "V")
            "CallNonvirtualObjectMethod" ->
              CallNonvirtualMethodCall(this, actualArguments[0], actualArguments[1], actualArguments[2], actualArguments.drop(3), null)
            "CallNonvirtualObjectMethodA" ->
              CallNonvirtualMethodCall(this, actualArguments[0], actualArguments[1], actualArguments[2], actualArguments.drop(3),
                                       null, "A")
            "CallNonvirtualObjectMethodV" ->
              CallNonvirtualMethodCall(this, actualArguments[0], actualArguments[1], actualArguments[2], actualArguments.drop(3),
                                       null, "V")
            "CallStaticFloatMethodA", "CallStaticDoubleMethodA", "CallStaticLongMethodA",
            "CallStaticCharMethodA", "CallStaticIntMethodA", "CallStaticByteMethodA",
            "CallStaticVoidMethodA", "CallStaticBooleanMethodA", "CallStaticShortMethodA" ->
              CallMethodCall(this, actualArguments[0], actualArguments[1], actualArguments.drop(2),
                             extractPrimitiveType(name, "CallStatic", "MethodA"), true, "A")
            "CallStaticFloatMethodV", "CallStaticDoubleMethodV", "CallStaticLongMethodV",
            "CallStaticCharMethodV", "CallStaticIntMethodV", "CallStaticByteMethodV",
            "CallStaticVoidMethodV", "CallStaticBooleanMethodV", "CallStaticShortMethodV" ->
              CallMethodCall(this, actualArguments[0], actualArguments[1], actualArguments.drop(2),
                             extractPrimitiveType(name, "CallStatic", "MethodV"), true, "V")
            "CallNonvirtualShortMethodA", "CallNonvirtualFloatMethodA", "CallNonvirtualLongMethodA",
            "CallNonvirtualCharMethodA", "CallNonvirtualByteMethodA", "CallNonvirtualBooleanMethodA",
            "CallNonvirtualDoubleMethodA", "CallNonvirtualIntMethodA", "CallNonvirtualVoidMethodA" ->
              CallNonvirtualMethodCall(this, actualArguments[0], actualArguments[1], actualArguments[2], actualArguments.drop(3),
                                       extractPrimitiveType(name, "CallNonvirtual", "MethodA"), "A")
            "CallNonvirtualShortMethodV", "CallNonvirtualFloatMethodV", "CallNonvirtualLongMethodV",
            "CallNonvirtualCharMethodV", "CallNonvirtualByteMethodV", "CallNonvirtualBooleanMethodV",
            "CallNonvirtualDoubleMethodV", "CallNonvirtualIntMethodV", "CallNonvirtualVoidMethodV" ->
              CallNonvirtualMethodCall(this, actualArguments[0], actualArguments[1], actualArguments[2], actualArguments.drop(3),
                                       extractPrimitiveType(name, "CallNonvirtual", "MethodV"), "V")
            "CallByteMethodA", "CallIntMethodA", "CallShortMethodA", "CallBooleanMethodA",
            "CallFloatMethodA", "CallVoidMethodA", "CallDoubleMethodA", "CallLongMethodA",
            "CallCharMethodA" ->
              CallMethodCall(this, actualArguments[0], actualArguments[1], actualArguments.drop(2),
                             extractPrimitiveType(name, "Call", "MethodA"), false, "A")
            "CallByteMethodV", "CallIntMethodV", "CallShortMethodV", "CallBooleanMethodV",
            "CallFloatMethodV", "CallVoidMethodV", "CallDoubleMethodV", "CallLongMethodV",
            "CallCharMethodV" ->
              CallMethodCall(this, actualArguments[0], actualArguments[1], actualArguments.drop(2),
                             extractPrimitiveType(name, "Call", "MethodV"), false, "V")
            "CallNonvirtualByteMethod", "CallNonvirtualCharMethod", "CallNonvirtualShortMethod",
            "CallNonvirtualIntMethod", "CallNonvirtualDoubleMethod", "CallNonvirtualVoidMethod",
            "CallNonvirtualBooleanMethod", "CallNonvirtualFloatMethod", "CallNonvirtualLongMethod" ->
              CallNonvirtualMethodCall(this, actualArguments[0], actualArguments[1], actualArguments[2], actualArguments.drop(3),
                                       extractPrimitiveType(name, "CallNonvirtual", "Method"))
            "CallShortMethod", "CallIntMethod", "CallVoidMethod", "CallLongMethod",
            "CallFloatMethod", "CallByteMethod", "CallBooleanMethod", "CallCharMethod",
            "CallDoubleMethod" ->
              CallMethodCall(this, actualArguments[0], actualArguments[1], actualArguments.drop(2),
                             extractPrimitiveType(name, "Call", "Method"), false)
            "CallStaticBooleanMethod", "CallStaticIntMethod", "CallStaticShortMethod",
            "CallStaticVoidMethod", "CallStaticLongMethod", "CallStaticDoubleMethod",
            "CallStaticFloatMethod", "CallStaticByteMethod", "CallStaticCharMethod" ->
              CallMethodCall(this, actualArguments[0], actualArguments[1], actualArguments.drop(2),
                             extractPrimitiveType(name, "CallStatic", "Method"), true)

            // OTHER REGION
            "FindClass" -> FindClassCall(this, actualArguments.firstOrNull())
            "NewObjectArray" -> NewObjectArrayCall(this, actualArguments[1], actualArguments[2])
            "GetSuperclass" -> GetSuperclassCall(this, actualArguments.first())
            "GetObjectArrayElement" -> GetObjectArrayElementCall(this, actualArguments[0])
            "NewObjectA" -> NewObjectCall(this, actualArguments[0], actualArguments[1], actualArguments.drop(2), "A")
            "NewObjectV" -> NewObjectCall(this, actualArguments[0], actualArguments[1], actualArguments.drop(2), "V")
            "NewObject" -> NewObjectCall(this, actualArguments[0], actualArguments[1], actualArguments.drop(2))
            "GetObjectClass" -> GetObjectClassCall(this, actualArguments.first())
            "GetArrayLength" -> GetArrayLengthCall(this, actualArguments.first())
            "SetObjectArrayElement" -> SetObjectArrayElementCall(this, actualArguments[0], actualArguments[2])
            "NewLocalRef" -> NewRefCall(this, actualArguments[0], false, false)
            "NewGlobalRef" -> NewRefCall(this, actualArguments[0], false, true)
            "NewWeakGlobalRef" -> NewRefCall(this, actualArguments[0], true, true)
            "RegisterNatives" -> RegisterNativesCall(this, actualArguments[0], actualArguments[1])
            "AllocObject" -> AllocObjectCall(this, actualArguments.first())

            "GetBooleanArrayElements", "GetLongArrayElements", "GetByteArrayElements",
            "GetShortArrayElements", "GetCharArrayElements", "GetFloatArrayElements",
            "GetIntArrayElements", "GetDoubleArrayElements" ->
              GetArrayElementsCall(this, actualArguments.first(), extractPrimitiveType(name, "Get", "ArrayElements"))
            "NewDoubleArray", "NewByteArray", "NewShortArray", "NewIntArray", "NewLongArray",
            "NewFloatArray", "NewBooleanArray", "NewCharArray" ->
              NewPrimitiveArrayCall(this, extractPrimitiveType(name, "New", "Array"))
            "ReleaseLongArrayElements", "ReleaseByteArrayElements", "ReleaseCharArrayElements",
            "ReleaseShortArrayElements", "ReleaseIntArrayElements", "ReleaseBooleanArrayElements",
            "ReleaseFloatArrayElements", "ReleaseDoubleArrayElements" ->
              ReleasePrimitiveArrayElementsCall(this, actualArguments.first(), extractPrimitiveType(name, "Release", "ArrayElements"))
            "SetLongArrayRegion", "SetShortArrayRegion", "SetFloatArrayRegion", "SetIntArrayRegion",
            "SetDoubleArrayRegion", "SetByteArrayRegion", "SetBooleanArrayRegion", "SetCharArrayRegion" ->
              SetPrimitiveArrayRegionCall(this, actualArguments.first(), extractPrimitiveType(name, "Set", "ArrayRegion"))
            "GetBooleanArrayRegion", "GetShortArrayRegion", "GetIntArrayRegion", "GetByteArrayRegion",
            "GetCharArrayRegion", "GetFloatArrayRegion", "GetDoubleArrayRegion", "GetLongArrayRegion" ->
              GetPrimitiveArrayRegionCall(this, actualArguments.first(), extractPrimitiveType(name, "Get", "ArrayRegion"))

            else -> null
          }
        }
        catch (e: IndexOutOfBoundsException) {
          // Too few arguments for the fixed indexes of the chosen branch. The call is treated as
          // not a JNI call, and this null is what gets cached.
          null
        }
        catch (e: NoSuchElementException) {
          // Reached when first() meets an empty argument list, for example GetObjectClass with no
          // arguments, and handled like the case above.
          null
        }
      }
    }
  }
}

/** A call to a function of the JNI function table. */
sealed class JniCall(val callExpression: OCCallExpression)

/** A JNI call whose result is a JVM value. */
sealed class ReturnJvmValueCall(callExpression: OCCallExpression) : JniCall(callExpression)

/**
 * Only the class argument of AllocObject is kept.
 */
class AllocObjectCall(call: OCCallExpression, val classExpression: OCExpression) : ReturnJvmValueCall(call)

/**
 * classNameExpression comes from firstOrNull, so it is null when FindClass has no arguments after
 * env.
 */
class FindClassCall(call: OCCallExpression, val classNameExpression: OCExpression?) : ReturnJvmValueCall(call)

/**
 * Holds the single array argument of GetArrayLength.
 */
class GetArrayLengthCall(call: OCCallExpression, val arrayExpression: OCExpression) : ReturnJvmValueCall(call)

/**
 * For Get<Type>Field and GetStatic<Type>Field calls, type is the primitive type taken from the
 * name, or null for the Object forms. For static forms, objectExpression holds the first argument,
 * which JNI defines as the class.
 */
class GetFieldCall(
  call: OCCallExpression,
  val objectExpression: OCExpression,
  val fieldIdExpression: OCExpression,
  val type: JvmPrimitiveType?,
  val isStatic: Boolean
) : ReturnJvmValueCall(call)

/**
 * Only the array argument of GetObjectArrayElement is kept. The index argument is not stored.
 */
class GetObjectArrayElementCall(call: OCCallExpression, val arrayExpression: OCExpression) : ReturnJvmValueCall(call)

/**
 * Holds the object whose class GetObjectClass returns.
 */
class GetObjectClassCall(call: OCCallExpression, val objectExpression: OCExpression) : ReturnJvmValueCall(call)

/**
 * baseClassExpression is the first argument of GetSuperclass, the class whose superclass is asked
 * for.
 */
class GetSuperclassCall(call: OCCallExpression, val baseClassExpression: OCExpression) : ReturnJvmValueCall(call)

/**
 * variant is "" for NewObject and "A" or "V" for NewObjectA and NewObjectV. argumentExpressions is
 * every argument after the class and method ID.
 */
class NewObjectCall(
  call: OCCallExpression,
  val classExpression: OCExpression,
  val methodIdExpression: OCExpression,
  val argumentExpressions: List<OCExpression>,
  val variant: String = ""
) : ReturnJvmValueCall(call)

/**
 * The length argument of NewObjectArray is skipped. The element class comes from index 1 and the
 * initial element from index 2.
 */
class NewObjectArrayCall(call: OCCallExpression, val elementClassExpression: OCExpression, val initialElementExpression: OCExpression) :
  ReturnJvmValueCall(call)

/**
 * Only the element type, taken from the function name, is kept. The length argument is not stored.
 */
class NewPrimitiveArrayCall(call: OCCallExpression, val type: JvmPrimitiveType) : ReturnJvmValueCall(call)

/**
 * The flags come from the name: NewLocalRef gives isWeak false and isGlobal false, NewGlobalRef
 * gives false and true, and NewWeakGlobalRef gives true and true. So in values built here isWeak
 * is set only together with isGlobal.
 */
class NewRefCall(call: OCCallExpression, val objectExpression: OCExpression, val isWeak: Boolean, val isGlobal: Boolean) :
  ReturnJvmValueCall(call)

/** A Call*Method call; its value is the return value of the method that [methodIdExpression] names. */
sealed class JvmMethodCall(call: OCCallExpression, val methodIdExpression: OCExpression) : ReturnJvmValueCall(call)

/**
 * Covers Call<Type>Method and CallStatic<Type>Method in plain, A and V forms. returnType is null
 * for the Object forms and VOID_TYPE for the Void forms. For static forms, objectExpression holds
 * the class argument.
 */
class CallMethodCall(
  call: OCCallExpression,
  val objectExpression: OCExpression,
  methodIdExpression: OCExpression,
  val argumentExpressions: List<OCExpression>,
  val returnType: JvmPrimitiveType?,
  val isStatic: Boolean,
  val variant: String = ""
) : JvmMethodCall(call, methodIdExpression)

/**
 * Covers CallNonvirtual<Type>Method, which takes the object, then the class whose method is used,
 * then the method ID. argumentExpressions starts at the fourth argument after env.
 */
class CallNonvirtualMethodCall(
  call: OCCallExpression,
  val objectExpression: OCExpression,
  val classExpression: OCExpression,
  methodIdExpression: OCExpression,
  val argumentExpressions: List<OCExpression>,
  val returnType: JvmPrimitiveType?,
  val variant: String = ""
) : JvmMethodCall(call, methodIdExpression)

/**
 * classExpression is required, but the name and signature come from getOrNull, so they are null
 * when the call is cut short.
 */
class GetFieldIdCall(
  call: OCCallExpression,
  val classExpression: OCExpression,
  val fieldNameExpression: OCExpression?,
  val fieldTypeExpression: OCExpression?,
  val isStatic: Boolean
) : JniCall(call)

/**
 * Built like GetFieldIdCall but for GetMethodID and GetStaticMethodID, with isStatic set only for
 * the static one.
 */
class GetMethodIdCall(
  call: OCCallExpression,
  val classExpression: OCExpression,
  val methodNameExpression: OCExpression?,
  val methodTypeExpression: OCExpression?,
  val isStatic: Boolean
) : JniCall(call)

/**
 * valueExpression is the third argument after env. type is null for the Object forms and otherwise
 * taken from the Set or SetStatic name.
 */
class SetFieldCall(
  call: OCCallExpression,
  val objectExpression: OCExpression,
  val fieldIdExpression: OCExpression,
  val valueExpression: OCExpression,
  val type: JvmPrimitiveType?,
  val isStatic: Boolean
) : JniCall(call)

/**
 * Only the array and the value at index 2 are kept. The index argument between them is not stored.
 */
class SetObjectArrayElementCall(call: OCCallExpression, val arrayExpression: OCExpression, val valueExpression: OCExpression) : JniCall(call)

/**
 * Holds the class and the method table argument of RegisterNatives. The count argument is not
 * stored.
 */
class RegisterNativesCall(call: OCCallExpression, val classExpression: OCExpression, val methodsExpression: OCExpression) : JniCall(call)

/**
 * Only the array argument and the primitive type from the name are kept, not the remaining
 * argument.
 */
class GetArrayElementsCall(call: OCCallExpression, val arrayExpression: OCExpression, val type: JvmPrimitiveType) : JniCall(call)

/**
 * Keeps the array argument and the type from the Release<Type>ArrayElements name, but not the
 * element pointer or the mode.
 */
class ReleasePrimitiveArrayElementsCall(call: OCCallExpression, val arrayExpression: OCExpression, val type: JvmPrimitiveType) :
  JniCall(call)

/**
 * Only the array argument is kept. The start, length and buffer arguments of Set<Type>ArrayRegion
 * are not stored.
 */
class SetPrimitiveArrayRegionCall(call: OCCallExpression, val arrayExpression: OCExpression, val type: JvmPrimitiveType) : JniCall(call)

/**
 * Like SetPrimitiveArrayRegionCall but for Get<Type>ArrayRegion. It keeps the array and the type
 * from the name.
 */
class GetPrimitiveArrayRegionCall(call: OCCallExpression, val arrayExpression: OCExpression, val type: JvmPrimitiveType) : JniCall(call)
