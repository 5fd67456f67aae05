/*
 * Infers what Java types, fields and methods the values in JNI native C or C++ code refer to, for
 * use by IDE features over native sources. Each public entry point climbs from any PSI element to
 * the nearest expression. It then runs under a read action and caches its answer on that element
 * through CachedValuesManager. Type inference first dispatches on the C type of the expression.
 * For JNI handles whose Java type is not fixed, it follows data flow back to the parameter or JNI
 * call that produced the value. inferTypeInfo, inferFieldInfo and inferMethodInfo call one another
 * recursively. For example, the type of a GetObjectField result needs the field, and the field
 * needs the jclass type of its GetFieldID call.
 */
package com.android.tools.ndk.jni.service

import com.android.tools.ndk.jni.model.AllocObjectCall
import com.android.tools.ndk.jni.model.ClassTypeInfo
import com.android.tools.ndk.jni.model.FindClassCall
import com.android.tools.ndk.jni.model.FullyQualifiedClassName
import com.android.tools.ndk.jni.model.GetArrayLengthCall
import com.android.tools.ndk.jni.model.GetFieldCall
import com.android.tools.ndk.jni.model.GetFieldIdCall
import com.android.tools.ndk.jni.model.GetMethodIdCall
import com.android.tools.ndk.jni.model.GetObjectArrayElementCall
import com.android.tools.ndk.jni.model.GetObjectClassCall
import com.android.tools.ndk.jni.model.GetSuperclassCall
import com.android.tools.ndk.jni.model.IllegalTypeInfo
import com.android.tools.ndk.jni.model.JvmArrayType
import com.android.tools.ndk.jni.model.JvmFieldInfo
import com.android.tools.ndk.jni.model.JvmMethodCall
import com.android.tools.ndk.jni.model.JvmMethodInfo
import com.android.tools.ndk.jni.model.JvmObjectType
import com.android.tools.ndk.jni.model.JvmPrimitiveType
import com.android.tools.ndk.jni.model.JvmType
import com.android.tools.ndk.jni.model.JvmTypeInfo
import com.android.tools.ndk.jni.model.MethodInfo
import com.android.tools.ndk.jni.model.NativeMethodInfo
import com.android.tools.ndk.jni.model.NewObjectArrayCall
import com.android.tools.ndk.jni.model.NewObjectCall
import com.android.tools.ndk.jni.model.NewPrimitiveArrayCall
import com.android.tools.ndk.jni.model.NewRefCall
import com.android.tools.ndk.jni.model.ReturnJvmValueCall
import com.android.tools.ndk.jni.model.SimpleTypeInfo
import com.android.tools.ndk.jni.model.toClassTypeInfo
import com.android.tools.ndk.jni.model.toJniCall
import com.android.tools.ndk.jni.model.toTypeInfo
import com.android.tools.ndk.jni.model.charArrayTypeInfo
import com.android.tools.ndk.jni.model.shortArrayTypeInfo
import com.android.tools.ndk.jni.model.byteArrayTypeInfo
import com.android.tools.ndk.jni.model.intArrayTypeInfo
import com.android.tools.ndk.jni.model.floatArrayTypeInfo
import com.android.tools.ndk.jni.model.doubleArrayTypeInfo
import com.android.tools.ndk.jni.model.booleanArrayTypeInfo
import com.android.tools.ndk.jni.model.longArrayTypeInfo
import com.android.tools.ndk.jni.model.intTypeInfo
import com.android.tools.ndk.jni.utils.CallExpressionDataSource
import com.android.tools.ndk.jni.utils.DataSource
import com.android.tools.ndk.jni.utils.ParameterDeclarationDataSource
import com.android.tools.ndk.jni.utils.dataSource
import com.android.tools.ndk.jni.utils.asJniFeatureKey
import com.android.tools.ndk.jni.utils.createCacheResult
import com.android.tools.ndk.jni.utils.resolveRealTypeName
import com.android.tools.ndk.jni.utils.resolvePrimitiveJniType
import com.android.tools.ndk.jni.utils.findAllMethodsByName
import com.android.tools.ndk.jni.utils.isThrowable
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCExpression
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration
import com.jetbrains.cidr.lang.psi.OCLiteralExpression
import com.jetbrains.cidr.lang.psi.OCParameterDeclaration
import com.jetbrains.cidr.lang.psi.OCParameterList
import com.jetbrains.cidr.lang.psi.OCReferenceExpression
import com.jetbrains.cidr.lang.types.OCNumericType
import com.jetbrains.cidr.lang.types.OCPointerType
import com.jetbrains.cidr.lang.workspace.OCLanguageKindCalculator

/**
 * Project-level service with a private constructor, so instances come only through getInstance
 * below.
 */
@Service(Service.Level.PROJECT)
class JniInfoInferencer private constructor(val project: Project) {

    /**
     * Used by findPsiClass to look up Java classes across the whole project scope.
     */
    private val javaPsiFacade = JavaPsiFacade.getInstance(project)

    fun inferFieldInfo(psiElement: PsiElement): JvmFieldInfo? =
        psiElement.toOCExpression()?.inferFieldInfo()

    /**
     * An invalidated element yields null without touching the cache. Otherwise the result is
     * cached per expression under its own key.
     */
    fun OCExpression.inferFieldInfo(): JvmFieldInfo? {
        return runReadAction {
            if (!this.isValid) {
                return@runReadAction null
            }
            CachedValuesManager.getCachedValue(this, "ANDROID_STUDIO_JNI_FIELD_INFO_ANNOTATION".asJniFeatureKey()) {
                createCacheResult("ANDROID_STUDIO_JNI_FIELD_INFO_ANNOTATION".asJniFeatureKey()) {
                    // Only expressions whose real type name resolves to the pointer form of
                    // _jfieldID are considered; a jmethodID or any other value gives null.
                    if (this.resolvedType.resolveRealTypeName() != "*_jfieldID") {
                        return@createCacheResult null
                    }
                    // A reference follows its data source to the producing call and recurses into
                    // this same method, so the call's cached answer is reused. A call must itself
                    // be a GetFieldIdCall.
                    return@createCacheResult when (this) {
                        is OCReferenceExpression ->
                            (dataSource as? CallExpressionDataSource)?.callExpression?.inferFieldInfo()
                        is OCCallExpression ->
                            (toJniCall() as? GetFieldIdCall)?.inferFieldInfo()
                        else -> null
                    }
                }
            }
        }
    }

    /**
     * Needs the class argument to infer as a jclass, that class to exist as Java source or library
     * class, and both name and signature to be string literals. Any other case gives null.
     */
    private fun GetFieldIdCall.inferFieldInfo(): JvmFieldInfo? {
        val classType = (classExpression.inferTypeInfo() as? ClassTypeInfo)?.classType ?: return null
        val psiClass = classType.findPsiClass() ?: return null
        val fieldName = fieldNameExpression?.getStringLiteral() ?: return null
        val fieldTypeName = fieldTypeExpression?.getStringLiteral() ?: return null

        // Passing true also searches inherited fields, so a field declared in a superclass of the
        // FindClass target is still found.
        val psiField = psiClass.findFieldByName(fieldName, true) ?: return null
        // The field is rejected rather than guessed when its descriptor or static flag differs.
        // For example, GetFieldID(cls, "count", "J") does not match a Java field declared int,
        // whose descriptor is "I".
        return JvmFieldInfo.fromPsiField(psiField)?.takeIf {
            it.fieldType.toJvmType() == fieldTypeName &&
                    it.isStatic == isStatic
        }
    }

    fun inferMethodInfo(psiElement: PsiElement): JvmMethodInfo? =
        psiElement.toOCExpression()?.inferMethodInfo()

    fun OCExpression.inferMethodInfo(): JvmMethodInfo? {
        return runReadAction {
            if (!this.isValid) {
                return@runReadAction null
            }
            CachedValuesManager.getCachedValue(this, "ANDROID_STUDIO_JNI_METHOD_INFO_ANNOTATION".asJniFeatureKey()) {
                createCacheResult("ANDROID_STUDIO_JNI_METHOD_INFO_ANNOTATION".asJniFeatureKey()) {
                    // Same gate as for fields, but for the pointer form of _jmethodID.
                    if (this.resolvedType.resolveRealTypeName() != "*_jmethodID") {
                        return@createCacheResult null
                    }
                    return@createCacheResult when (this) {
                        is OCReferenceExpression ->
                            (dataSource as? CallExpressionDataSource)?.callExpression?.inferMethodInfo()
                        is OCCallExpression ->
                            (toJniCall() as? GetMethodIdCall)?.inferMethodInfo()
                        else -> null
                    }
                }
            }
        }
    }

    /**
     * Requires a jclass argument and literal name and signature, just like the field case.
     */
    private fun GetMethodIdCall.inferMethodInfo(): JvmMethodInfo? {
        val classType = (classExpression.inferTypeInfo() as? ClassTypeInfo)?.classType ?: return null
        val psiClass = classType.findPsiClass() ?: return null
        val methodName = methodNameExpression?.getStringLiteral() ?: return null
        val methodTypeName = methodTypeExpression?.getStringLiteral() ?: return null

        // Overloads share a name, so the descriptor picks one. With foo(int) and foo(String),
        // "(I)V" matches only the first; the static flag of the call must also agree.
        return psiClass.findAllMethodsByName(methodName).find {
            it.methodType == methodTypeName && it.isStatic == isStatic
        }
    }

    fun inferTypeInfo(psiElement: PsiElement): JvmTypeInfo? =
        psiElement.toOCExpression()?.inferTypeInfo()

    /**
     * localVar, call, literal, array, etc
     */
    private fun PsiElement.toOCExpression(): OCExpression? {
        // Uses the element itself when it is an expression; otherwise it uses the nearest strict
        // ancestor expression, e.g. the reference expression around an identifier leaf.
        return this as? OCExpression ?: PsiTreeUtil.getParentOfType(
            this, OCExpression::class.java, true)
    }

    /**
     * Non-null only for values inferred as jclass; objects, arrays and primitives give null.
     */
    fun OCExpression.inferJvmClassType(): JvmType? {
        return (this.inferTypeInfo() as? ClassTypeInfo)?.classType
    }

    /**
     * Distinguishes IllegalTypeInfo, meaning the value is not a JNI type at all, from null,
     * meaning it is a JNI handle whose Java type could not be worked out.
     */
    fun OCExpression.inferTypeInfo(): JvmTypeInfo? {
        return runReadAction {
            if (!this.isValid) {
                return@runReadAction null
            }

            CachedValuesManager.getCachedValue(this, "ANDROID_STUDIO_JNI_TYPE_INFO_ANNOTATION".asJniFeatureKey()) {
                createCacheResult("ANDROID_STUDIO_JNI_TYPE_INFO_ANNOTATION".asJniFeatureKey()) {
                    when (val resolvedType = this.resolvedType) {
                        is OCNumericType -> {
                            // Numeric C types map to a Java primitive when resolvePrimitiveJniType
                            // recognises them; otherwise the value is marked illegal rather than
                            // unknown.
                            val jniPrimitiveType =
                                resolvedType.resolvePrimitiveJniType(containingFile)
                            return@createCacheResult jniPrimitiveType?.toTypeInfo()
                                ?: IllegalTypeInfo
                        }

                        is OCPointerType -> {
                            // Language kind matters because jni.h declares handle types as
                            // pointers to distinct classes in C++ but as plain void pointers in C.
                            val isCpp =
                                OCLanguageKindCalculator.calculateLanguageKindFast(containingFile)
                                    .isCpp

                            if (isCpp) {
                                // In C++ the pointee name alone fixes jstring and every primitive
                                // array type. Object, class, throwable and generic array handles
                                // need data flow to learn their Java type.
                                return@createCacheResult when (resolvedType.refType.resolveRealTypeName()) {
                                    "_jstring" -> SimpleTypeInfo(
                                        JvmType.fromJvmString("Ljava/lang/String;")
                                    )

                                    "_jarray", "_jobjectArray" ->
                                        resolveThroughDataFlowAnalysis()

                                    "_jbooleanArray" -> booleanArrayTypeInfo
                                    "_jbyteArray" -> byteArrayTypeInfo
                                    "_jcharArray" -> charArrayTypeInfo
                                    "_jshortArray" -> shortArrayTypeInfo
                                    "_jintArray" -> intArrayTypeInfo
                                    "_jlongArray" -> longArrayTypeInfo
                                    "_jfloatArray" -> floatArrayTypeInfo
                                    "_jdoubleArray" -> doubleArrayTypeInfo

                                    "_jthrowable", "_jobject", "_jclass" ->
                                        resolveThroughDataFlowAnalysis()

                                    else -> IllegalTypeInfo
                                }
                            } else {
                                // In C every handle is void*, so any void pointer goes through
                                // data flow and every other pointer is illegal.
                                return@createCacheResult when (resolvedType.refType.resolveRealTypeName()) {
                                    "void" -> resolveThroughDataFlowAnalysis()
                                    else -> IllegalTypeInfo
                                }
                            }
                        }

                        else -> IllegalTypeInfo
                    }
                }
            }
        }
    }

    /**
     * A reference is resolved through its data source, either a parameter or a call. A parameter
     * or call expression reached directly is resolved without that detour; anything else gives
     * null.
     */
    private fun OCExpression.resolveThroughDataFlowAnalysis(): JvmTypeInfo? {
        return when (this) {
            is OCReferenceExpression -> {
                // Reuses the type-info key, but the entry lives on the source element rather than
                // on this reference, so the two caches never collide.
                resolveWithCache("ANDROID_STUDIO_JNI_TYPE_INFO_ANNOTATION".asJniFeatureKey()) {
                    when (this) {
                        is ParameterDeclarationDataSource ->
                            parameterDeclaration.inferParameterDeclarationType()
                        is CallExpressionDataSource ->
                            callExpression.inferCallExpressionType()

                        else -> null
                    }
                }
            }

            is OCParameterDeclaration ->
                inferParameterDeclarationType()
            is OCCallExpression ->
                inferCallExpressionType()
            else -> null
        }
    }

    // Caches the result on the element the data flows from, so all references to it share one value.
    private fun <T> OCReferenceExpression.resolveWithCache(
        key: Key<CachedValue<T>>,
        block: DataSource.() -> T
    ): T? {
        // A reference with no known data source, such as one assigned from several places, gives
        // null.
        val source = dataSource ?: return null
        return CachedValuesManager.getCachedValue(source.sourceElement, key) {
            source.sourceElement.createCacheResult(key) { source.block() }
        }
    }

    /**
     * Only calls that return a JVM value are handled; any other call gives null through the early
     * return in the subject.
     */
    private fun OCCallExpression.inferCallExpressionType(): JvmTypeInfo? {
        return when (val call = toJniCall() as? ReturnJvmValueCall ?: return null) {
            is AllocObjectCall -> {
                // AllocObject yields an instance, so the class is turned into an object type, not
                // a class type.
                val type = (call.classExpression.inferTypeInfo() as? ClassTypeInfo)?.classType
                type?.toTypeInfo()
            }
            is FindClassCall -> {
                // Only a literal name works; "java/lang/String" becomes the class info of String,
                // and a computed name gives null.
                call.classNameExpression
                    ?.getStringLiteral()?.toJvmTypeAsClassName()?.toClassTypeInfo()
            }
            is GetArrayLengthCall -> intTypeInfo
            is GetFieldCall -> {
                // GetXxxField returns the declared type of the field its jfieldID resolves to.
                call.fieldIdExpression.inferFieldInfo()?.fieldType?.toTypeInfo()
            }
            is GetObjectArrayElementCall -> {
                ((call.arrayExpression.inferTypeInfo() as? SimpleTypeInfo)?.type as? JvmArrayType)?.type?.toTypeInfo()
            }
            is GetObjectClassCall -> {
                (call.objectExpression.inferTypeInfo() as? SimpleTypeInfo)?.type?.toClassTypeInfo()
            }
            is GetSuperclassCall -> {
                (call.baseClassExpression.inferTypeInfo() as? ClassTypeInfo)?.classType?.findPsiClass()
                    ?.superClass?.toJvmType()?.toClassTypeInfo()
            }
            is NewObjectCall -> {
                (call.classExpression.inferTypeInfo() as? ClassTypeInfo)?.classType?.toTypeInfo()
            }
            is NewObjectArrayCall -> {
                // Wraps the element class in an array, so NewObjectArray(n, stringClass, NULL)
                // infers as String[].
                val type = (call.elementClassExpression.inferTypeInfo() as? ClassTypeInfo)?.classType
                type?.let { JvmArrayType(it).toTypeInfo() }
            }
            is NewPrimitiveArrayCall -> SimpleTypeInfo(JvmArrayType(call.type))
            is JvmMethodCall -> {
                // Call*Method results take the return type of the method that the jmethodID
                // resolves to.
                call.methodIdExpression.inferMethodInfo()?.returnType?.toTypeInfo()
            }
            is NewRefCall -> call.objectExpression.inferTypeInfo()
        }
    }

    /**
     * Maps a native function parameter to its Java counterpart by position. Index 0 is JNIEnv*,
     * index 1 is the receiver or class, and the rest shift by two. For native void f(int a, String
     * b), index 2 gives int and index 3 gives String.
     */
    private fun OCParameterDeclaration.inferParameterDeclarationType(): JvmTypeInfo? {
        val function = PsiTreeUtil.getParentOfType(
            this, OCFunctionDeclaration::class.java, true
        ) ?: return null
        // The C function must correspond to exactly one Java native method, or nothing is
        // inferred.
        val jvmMethod = function.getCorrespondingJvmMethod() ?: return null
        val parameterList = parent as? OCParameterList ?: return null

        return when (parameterList.parameterDeclarations.indexOf(this)) {
            0 -> IllegalTypeInfo // JNIEnv*
            1 -> {
                // jclass or jobject
                val type = JvmObjectType(jvmMethod.className)
                // A static native method receives its declaring class as jclass, while an instance
                // method receives the object itself.
                if (jvmMethod.isStatic) type.toClassTypeInfo() else type.toTypeInfo()
            }

            /**
             * Note that per JNI convention, the first two parameters are always the JNI environment and the
             * class/object itself; the rest of the parameters are the call arguments.
             */
            else -> jvmMethod.args.getOrNull(parameterList.parameterDeclarations.indexOf(this) - 2)?.second?.toTypeInfo()
        }
    }

    private fun OCFunctionDeclaration.getCorrespondingJvmMethod(): JvmMethodInfo? {
        // Non-native methods are refused. singleOrNull returns null when resolution finds no
        // candidate or more than one, so ambiguous bindings are never guessed.
        val methodInfo = MethodInfo.fromPsiElement(this) ?: return null

        if (methodInfo !is NativeMethodInfo) {
            return null
        }

        return JniMethodResolver.getInstance(this.project)
            .resolveNativeMethod(methodInfo)
            .singleOrNull()
    }

    /**
     * Primitives never have a class. In strict mode arrays have none either, while non-strict mode
     * unwraps nested arrays, so String[][] leads to String.
     */
    fun JvmType.findPsiClass(strict: Boolean = true): PsiClass? {
        return when (this) {
            is JvmPrimitiveType -> null
            is JvmObjectType ->
                javaPsiFacade.findClass(name.java, GlobalSearchScope.allScope(project))
            is JvmArrayType -> if (strict) null else type.findPsiClass(false)
        }
    }

    /**
     * Returns null when no fully qualified name can be built for the class; the throwable flag is
     * taken from the class itself.
     */
    private fun PsiClass.toJvmType(): JvmObjectType? {
        return FullyQualifiedClassName.fromJavaClass(this)?.let {
            JvmObjectType(it, isThrowable, false)
        }
    }

    companion object {
        /**
         * Exposed as a static method so Java callers can fetch the project's single instance
         * without going through the companion.
         */
        @JvmStatic
        fun getInstance(project: Project): JniInfoInferencer = project.getService(JniInfoInferencer::class.java)
    }
}

/** The content of a string literal, without its quotes; null for any other expression. */
fun OCExpression.getStringLiteral(): String? =
    (this as? OCLiteralExpression)?.text?.takeIf { it.length >= 2 && it.startsWith('"') && it.endsWith('"') }
        ?.let { it.substring(1, it.length - 1) }

/**
 * The type a FindClass name stands for: `java/lang/String`, `a/B$C`, or an array descriptor such as
 * `[I`; null when malformed.
 */
fun String.toJvmTypeAsClassName(): JvmType? =
    if (startsWith("[")) JvmType.fromJvmString(this)
    else FullyQualifiedClassName.fromBinaryName(this)?.takeIf { none { it in ".;[" } }?.let { JvmObjectType(it) }
