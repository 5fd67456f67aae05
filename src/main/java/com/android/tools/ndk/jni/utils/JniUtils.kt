/*
 * Helpers that link Java and Kotlin declarations to the C/C++ code of JNI tooling. They find
 * native methods in Java and Kotlin files, derive JVM class names, map C numeric types to JVM
 * primitives, find calls to jni.h functions inside narrowed search scopes, and report usage and
 * timing events. State is shared in several places: a per-project Guava cache under
 * findJniCallCacheKey, a thread-local flag set by handleRegisterNative, a global map of cache keys
 * whose names depend on that flag, and one Random for sampling. createCacheResult is meant to be
 * given keys from asJniFeatureKey, so values computed while handling registerNative go into
 * separate cache slots.
 */
package com.android.tools.ndk.jni.utils

import com.android.tools.analytics.UsageTracker
import com.android.tools.analytics.UsageTrackerUtils
import com.android.tools.ndk.jni.model.BOOLEAN_TYPE
import com.android.tools.ndk.jni.model.BYTE_TYPE
import com.android.tools.ndk.jni.model.CHAR_TYPE
import com.android.tools.ndk.jni.model.DOUBLE_TYPE
import com.android.tools.ndk.jni.model.FLOAT_TYPE
import com.android.tools.ndk.jni.model.FullyQualifiedClassName
import com.android.tools.ndk.jni.model.INT_TYPE
import com.android.tools.ndk.jni.model.JvmMethodInfo
import com.android.tools.ndk.jni.model.JvmPrimitiveType
import com.android.tools.ndk.jni.model.LONG_TYPE
import com.android.tools.ndk.jni.model.SHORT_TYPE
import com.android.tools.ndk.jni.model.VOID_TYPE
import com.android.tools.ndk.sync.NativeHeaderDirCache
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import com.google.common.util.concurrent.UncheckedExecutionException
import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import com.google.wireless.android.sdk.stats.JniInspectionEvent
import com.google.wireless.android.sdk.stats.JniInspectionEvent.EventCategory
import com.google.wireless.android.sdk.stats.JniInspectionEvent.JniInspectionType
import com.intellij.lang.jvm.JvmMethod
import com.intellij.lang.jvm.JvmModifier
import com.intellij.lang.jvm.JvmModifiersOwner
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.util.RecursionManager
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiType
import com.intellij.psi.impl.cache.impl.id.IdIndex
import com.intellij.psi.impl.cache.impl.id.IdIndexEntry
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.PsiSearchHelper
import com.intellij.psi.search.SearchScope
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.InheritanceUtil
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.indexing.FileBasedIndex
import com.jetbrains.cidr.lang.OCLanguageUtilsBase
import com.jetbrains.cidr.lang.preprocessor.OCImportGraph
import com.jetbrains.cidr.lang.psi.OCAssignmentExpression
import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCCompoundInitializer
import com.jetbrains.cidr.lang.psi.OCDeclarator
import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration
import com.jetbrains.cidr.lang.psi.OCLiteralExpression
import com.jetbrains.cidr.lang.psi.OCParameterDeclaration
import com.jetbrains.cidr.lang.psi.OCReferenceExpression
import com.jetbrains.cidr.lang.symbols.OCResolveContext
import com.jetbrains.cidr.lang.symbols.OCSymbolKind
import com.jetbrains.cidr.lang.symbols.OCSymbolReference
import com.jetbrains.cidr.lang.symbols.symtable.OCGlobalProjectSymbolsCache
import com.jetbrains.cidr.lang.types.CTypeId
import com.jetbrains.cidr.lang.types.OCIntType
import com.jetbrains.cidr.lang.types.OCNumericType
import com.jetbrains.cidr.lang.types.OCPointerType
import com.jetbrains.cidr.lang.types.OCRealType
import com.jetbrains.cidr.lang.types.OCStructType
import com.jetbrains.cidr.lang.types.OCType
import com.jetbrains.cidr.lang.types.OCVoidType
import com.jetbrains.cidr.lang.workspace.OCLanguageKindCalculator

import java.time.Duration
import java.time.Instant
import java.util.Random

import org.jetbrains.kotlin.fileClasses.javaFileFacadeFqName
import org.jetbrains.kotlin.js.descriptorUtils.getNameIfStandardType
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtAnnotated
import org.jetbrains.kotlin.psi.KtAnnotationEntry
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtObjectDeclaration
import org.jetbrains.kotlin.psi.KtStringTemplateExpression
import org.jetbrains.kotlin.psi.KtValueArgument
import org.jetbrains.kotlin.psi.psiUtil.containingClassOrObject
import org.jetbrains.kotlin.types.KotlinType
import org.jetbrains.kotlin.types.typeUtil.supertypes

/**
 * Inheritance is checked against the fully qualified name as a string, not against a resolved
 * Throwable class.
 */
val PsiType.isThrowable: Boolean
    get() = InheritanceUtil.isInheritor(this, "java.lang.Throwable")

val PsiClass.isThrowable: Boolean
    get() = InheritanceUtil.isInheritor(this, "java.lang.Throwable")

val JvmModifiersOwner.isStatic: Boolean
    get() = hasModifier(JvmModifier.STATIC)

val JvmMethod.isNative: Boolean
    get() = hasModifier(JvmModifier.NATIVE)

/**
 * Only the file's top-level classes are visited here; the PsiClass overload reaches their nested
 * classes.
 */
fun PsiJavaFile.findAllNativeMethods(predicate: (PsiMethod) -> Boolean = { true }): List<PsiMethod> {
    return classes.flatMap { it.findAllNativeMethods(predicate) }
}

/**
 * Holds this class plus every class reachable through innerClasses at any depth;
 * generateRecursively stops at a class it has already seen.
 */
fun PsiClass.findAllNativeMethods(predicate: (PsiMethod) -> Boolean = { true }): List<PsiMethod> {
    val allClasses: Iterable<PsiClass> = listOf(this) + innerClasses.flatMap { c ->
        generateRecursively(c) { it.innerClasses.asIterable() }
    }
    // The default predicate accepts all methods, so only the native check filters them.
    return allClasses.flatMap { it.methods.filter { m -> m.isNative && predicate(m) } }
}

/**
 * "<init>" is the JVM name for constructors, so a class with no declared constructors still yields
 * its implicit one; other names also search base classes, and methods with the same methodType are
 * merged so an override appears once.
 */
fun PsiClass.findAllMethodsByName(name: String): List<JvmMethodInfo> =
    when (name) {
        "<init>" -> allConstructorInfos
        else -> findMethodsByName(name, true).mapNotNull { JvmMethodInfo.fromJavaMethod(it) }.distinctBy { it.methodType }
    }

val PsiClass.allMethodInfos: List<JvmMethodInfo>
    get() {
        // allMethods includes inherited members; methods that JvmMethodInfo cannot convert are
        // dropped, and duplicates by methodType are removed.
        val allMethods = allMethods.mapNotNull { m ->
            if (m.isConstructor && m.containingClass != this) {
                // Constructors may appear in allMethods even though they are not
                // in this class. They should be filtered out.
                null
            } else {
                JvmMethodInfo.fromJavaMethod(m)
            }
        }.distinctBy { it.methodType }

        // A no-arg constructor is synthesized only when no constructor survived filtering and a
        // class name can be built.
        val defaultConstructorInfo = generateDefaultConstructorInfo()
        return if (allMethods.none { it.isConstructor } && defaultConstructorInfo != null) {
            allMethods + defaultConstructorInfo
        } else {
            allMethods
        }
    }

/**
 * Declared constructors come first; if none convert, the synthesized default constructor is used,
 * and the result is empty when even that cannot be built.
 */
val PsiClass.allConstructorInfos: List<JvmMethodInfo>
    get() = constructors.mapNotNull { JvmMethodInfo.fromJavaMethod(it) }.takeUnless { it.isEmpty() }
            ?: generateDefaultConstructorInfo()?.let { listOf(it) }
            ?: emptyList()

/**
 * Returns null when FullyQualifiedClassName.fromJavaClass cannot name this class; otherwise
 * describes a no-argument "<init>" returning void.
 */
fun PsiClass.generateDefaultConstructorInfo(): JvmMethodInfo? {
    val name = FullyQualifiedClassName.fromJavaClass(this) ?: return null
    return JvmMethodInfo(name, "<init>", emptyList(), VOID_TYPE, false, false, true, this)
}

/**
 * Only short standard-type names are compared, so the type counts if it or any of its supertypes
 * is named Throwable.
 */
val KotlinType.isThrowable: Boolean
    get() = getNameIfStandardType()?.asString() == "Throwable" ||
            supertypes().any { it.getNameIfStandardType()?.asString() == "Throwable" }

val KtFunction.jvmName: String?
    get() = overriddenJvmName ?: name

/**
 * Top-level declarations become static members of the file facade; other declarations need an
 * annotation whose short name is JvmStatic.
 */
val KtDeclaration.isStatic: Boolean
    get() = parent is KtFile || annotationEntries.findAnnotation("JvmStatic") != null

/**
 * A missing modifier list means not native.
 */
val KtFunction.isNative: Boolean
    get() = modifierList?.run { hasModifier(KtTokens.EXTERNAL_KEYWORD) && !hasModifier(KtTokens.INTERNAL_KEYWORD) } ?: false

val KtDeclaration.containingJvmClass: FullyQualifiedClassName?
    get() = when (val clazz = containingClassOrObject) {
        null -> containingKtFile.jvmClass
        else -> if (clazz.isCompanion() && this.isStatic) clazz.containingClassOrObject?.jvmClass else clazz.jvmClass
    }

val KtFile.jvmClass: FullyQualifiedClassName
    get() = FullyQualifiedClassName.fromString(javaFileFacadeFqName.asString())

val PsiFile.isCpp: Boolean
    get() = OCLanguageKindCalculator.calculateLanguageKindFast(this).isCpp()

fun KtClassOrObject.isCompanion(): Boolean = this is KtObjectDeclaration && this.isCompanion

/**
 * Unnamed or empty-named classes or objects yield null, and so does any class nested inside one.
 */
val KtClassOrObject.jvmClass: FullyQualifiedClassName?
    get() {
        val clazz = name?.takeUnless { it.isEmpty() } ?: return null
        return when (val parent = containingClassOrObject) {
            null -> {
                // The result is null if any package segment is empty.
                val packages = containingKtFile.packageFqName.asString().split('.').takeIf { parts -> parts.all { it.isNotEmpty() } } ?: return null
                FullyQualifiedClassName(packages, listOf(clazz))
            }
            else -> parent.jvmClass?.let { it.copy(classes = it.classes + clazz) }
        }
    }

/**
 * The greedy (.*) splits "a_1_2" into base "a_1" and number "2", so only the last numeric suffix
 * is bumped.
 */
private val END_WITH_NUMBER_PATTERN = "(.*)_(\\d+)".toRegex()

fun KtFile.findAllNativeFunctions(predicate: (KtFunction) -> Boolean = { true }): List<KtFunction> =
    findAllNativeFunctions(declarations, predicate)

fun KtClassOrObject.findAllNativeFunctions(predicate: (KtFunction) -> Boolean = { true }): List<KtFunction> =
    findAllNativeFunctions(declarations, predicate)

/**
 * Walks the declarations depth-first in source order and enters nested classes and objects,
 * including companions; function bodies are not searched, so local functions are never collected.
 */
private fun findAllNativeFunctions(declarations: List<KtDeclaration>, predicate: (KtFunction) -> Boolean = { true }): List<KtFunction> {
    val ret = mutableListOf<KtFunction>()

    fun collect(decl: KtDeclaration) {
        if (decl is KtFunction) {
            if (decl.isNative && predicate(decl))
                ret += decl
        } else if (decl is KtClassOrObject) {
            decl.declarations.forEach(::collect)
        }
    }

    declarations.forEach(::collect)

    return ret
}

val KtAnnotated.overriddenJvmName: String?
    get() = annotationEntries.findAnnotation("JvmName")?.extractFirstStringValue()

private fun List<KtAnnotationEntry>.findAnnotation(shortName: String) =
    find { it.shortName?.asString() == shortName }

/**
 * Joins the raw text of the template entries, which for a plain literal is its content; non-string
 * arguments are skipped, and the result is null when there are none.
 */
private fun KtAnnotationEntry.extractFirstStringValue() =
    valueArguments.mapNotNull { argument ->
        (argument as? KtValueArgument)?.argumentExpression?.let { it as? KtStringTemplateExpression }?.entries?.let { stringExp ->
            stringExp.joinToString("") { it.text }
        }
    }.firstOrNull()

/**
 * Resolves only real (source code) typenames, no locals / implicit conversions / etc.
 */
fun OCType.resolveRealTypeName(): String? = when (this) {
    is OCStructType -> symbol.name.takeIf { it != "<unnamed>" } ?: typedefName
    is OCVoidType -> "void"
    is OCPointerType -> "*" + refType.resolveRealTypeName()
    else -> null
}

/**
 * Integer sizes are measured in the context of containingFile, so they follow that file's target.
 * Signed sizes of 1, 2, 4 and 8 bytes map to byte, short, int and long; unsigned 1 and 2 bytes map
 * to boolean and char, matching jboolean and jchar. Unsigned 4- or 8-byte types have no JVM
 * counterpart and give null; for example, unsigned short gives CHAR_TYPE.
 */
fun OCNumericType.resolvePrimitiveJniType(containingFile: PsiFile): JvmPrimitiveType? {
    return when (this) {
        is OCIntType -> when (getSizeInBytes(containingFile, null, containingFile.project)) {
            1 -> if (isSigned) BYTE_TYPE else BOOLEAN_TYPE
            2 -> if (isSigned) SHORT_TYPE else CHAR_TYPE
            4 -> if (isSigned) INT_TYPE else null
            8 -> if (isSigned) LONG_TYPE else null
            else -> null
        }
        is OCRealType -> when (cTypeId) {
            CTypeId.FLOAT -> FLOAT_TYPE
            CTypeId.DOUBLE -> DOUBLE_TYPE
            else -> null
        }
        else -> null
    }
}

/**
 * True if `JNIEnv`, resolved from this file, is declared in jni.h.
 */
fun OCFile.hasJniHeader(): Boolean {
    // Resolves JNIEnv as seen from this file and compares only the file name, so any file named
    // jni.h counts.
    return OCResolveContext.forPsi(this)
        .resolveToSymbols(OCSymbolReference.getLocalReference("JNIEnv", this))
        .any { it.containingFile?.name == "jni.h" }
}

/**
 * Tests whether this literal is the name in an entry like {"foo", "()V", (void*)foo}.
 */
fun OCLiteralExpression.isMethodNameInJniNativeMethodInitializer(isMethodTypeOptional: Boolean): Boolean {
    val initializer = parent as? OCCompoundInitializer ?: return false

    // The entry may have 2 to 3 elements, or 1 to 3 when the signature is optional. It must sit
    // either in an outer initializer whose declarator type resolves to a pointer to
    // JNINativeMethod, or directly under a JNINativeMethod declarator.
    return ((if (isMethodTypeOptional) 1 else 2) .. 3).contains(initializer.initializers.size)
            && initializer.initializerExpressions[0] == this
            && (
                (initializer.parent as? OCCompoundInitializer)?.let { (it.parent as? OCDeclarator)?.resolvedType }?.resolveRealTypeName() == "*JNINativeMethod"
                        || (initializer.parent as? OCDeclarator)?.resolvedType?.resolveRealTypeName() == "JNINativeMethod"
            )

}

/**
 * Key of the per-project cache backing [findAllJniCalls].
 */
val findJniCallCacheKey: Key<Cache<Pair<String, SearchScope>, List<OCCallExpression>>> = Key.create("ANDROID_STUDIO_JNI_FIELD_INFO_ANNOTATION")

/**
 * Returns the OCCallExpression for all calls to the jni.h function `functionName`.
 * Results are cached for one second.
 */
fun Project.findAllJniCalls(functionName: String, scope: SearchScope = GlobalSearchScope.projectScope(this)): List<OCCallExpression> {
    // With C/C++ support disabled there are no symbols to search.
    if (OCLanguageUtilsBase.isCppSupportDisabled(this)) return emptyList()

    // The lock on the project makes sure two threads cannot each create a cache and overwrite the
    // other's.
    val cache = synchronized(this) {
        getUserData(findJniCallCacheKey)
            ?: CacheBuilder.newBuilder()
                .expireAfterWrite(Duration.ofSeconds(1))
                .build<Pair<String, SearchScope>, List<OCCallExpression>>()
                .also {
                    putUserData(findJniCallCacheKey, it)
                }
    }

    // The search is wrapped in a lambda so it can run under the caller's progress indicator, or
    // under a fresh EmptyProgressIndicator when there is none.
    return {
        try {
            // Keyed by name and scope; Guava runs the loader once per key until the entry expires
            // one second after writing.
            cache.get(functionName to scope) {
                val allDeclarations = mutableListOf<OCFunctionDeclaration>()

                // Scans the global symbol table for symbols with this qualified name and keeps
                // function declarations and struct fields whose definition's parent is a function
                // declaration in a file named jni.h.
                OCGlobalProjectSymbolsCache.processByQualifiedName(
                    this,
                    { symbol ->
                        if (setOf(OCSymbolKind.STRUCT_FIELD, OCSymbolKind.FUNCTION_DECLARATION, OCSymbolKind.FUNCTION_PREDECLARATION).contains(symbol.kind)) {
                            (symbol.locateDefinition(this)?.parent as? OCFunctionDeclaration)
                                ?.takeIf { it.containingFile?.name == "jni.h" }
                                ?.let { allDeclarations += it }
                        }
                        // Returning true continues the scan over the remaining symbols.
                        true
                    },
                    functionName
                )
                // References are looked up only in files that reach the JNI headers and contain
                // the name. Each one maps to its nearest strictly enclosing call expression, and
                // references outside any call are dropped.
                allDeclarations
                    .flatMap { ReferencesSearch.search(it, scope.narrowDown(this, functionName)).findAll() }
                    .mapNotNull { ref -> PsiTreeUtil.getParentOfType(ref.element, OCCallExpression::class.java, true) }
            }
        } catch (e: UncheckedExecutionException) {
            // Guava wraps unchecked exceptions from the loader, such as cancellation, in
            // UncheckedExecutionException; rethrowing the cause lets them propagate as thrown.
            throw e.cause!!
        }
    }.let {
        if (ProgressManager.getInstance().hasProgressIndicator()) {
            it()
        } else {
            ProgressManager.getInstance().runProcess<List<OCCallExpression>>(
                Computable { it() },
                EmptyProgressIndicator()
            )
        }
    }
}

/**
 * Intersects this [SearchScope] with the header roots of the JNI include graph.
 *
 * If [identifier] is specified, only files containing it are kept. If [literals] are specified,
 * only files containing every one of them in literals are kept.
 */
fun SearchScope.narrowDown(project: Project, identifier: String? = null, literals: List<String> = emptyList()): SearchScope = when (this) {
    is GlobalSearchScope -> {
        // Only a GlobalSearchScope is narrowed, and any other scope is returned unchanged. Here it
        // is intersected with the header roots the import graph gives for each JNI header.
        val ocImportGraph = OCImportGraph.getInstance(project)
        val headerRoots = NativeHeaderDirCache.getInstance(project).jniHeaders.flatMap { ocImportGraph.getAllHeaderRoots(it) }
        var jniScope = intersectWith(GlobalSearchScope.filesScope(project, headerRoots))

        // Further intersect the list of scopes with files with the identifier as long as specified.
        if (identifier != null) {
            // Uses the identifier index, restricted to the already narrowed scope.
            val filesContainingIdentifier = FileBasedIndex.getInstance().getContainingFiles(IdIndex.NAME, IdIndexEntry(identifier, true), jniScope)
            jniScope = jniScope.intersectWith(GlobalSearchScope.filesScope(project, filesContainingIdentifier))
        }

        // Keep only files that contain every literal.
        if (literals.isNotEmpty()) {
            // Builds one file set per literal and intersects them all. Example: literals a and b
            // found in {F1,F2} and {F2,F3} leave only F2. reduce is safe because the list is
            // non-empty here.
            val filesContainingLiterals = literals
                .map { literal ->
                    buildSet {
                        PsiSearchHelper.getInstance(project).processAllFilesWithWordInLiterals(
                            literal,
                            jniScope
                        ) { file: PsiFile ->
                            add(file.virtualFile)
                        }
                    }
                }
                .reduce { acc, set -> acc.intersect(set) }
            jniScope = jniScope.intersectWith(GlobalSearchScope.filesScope(project, filesContainingLiterals))
        }

        jniScope
    }
    else -> this
}

/**
 * The result includes start and every element reachable from it. Because it is a set, cycles end:
 * A→B, B→A yields {A, B}.
 */
fun <T> generateRecursively(start: T, generator: (T) -> Iterable<T>): Set<T> =
    mutableSetOf<T>().also { generateRecursivelyHelper(start, it, generator) }

/**
 * add returns false for an element already seen, which stops recursion there; the depth grows with
 * the longest chain.
 */
private fun <T> generateRecursivelyHelper(current: T, accumulator: MutableSet<T>, generator: (T) -> Iterable<T>) {
    if (accumulator.add(current)) {
        generator(current).forEach { generateRecursivelyHelper(it, accumulator, generator) }
    }
}

/**
 * Thread local state tracking whether we're presently handling registerNative.
 */
val handlingRegisterNative: ThreadLocal<Boolean> = ThreadLocal.withInitial { false }

/**
 * The flag is set on the current thread only and is reset to false in finally, even if block
 * throws.
 */
inline fun <T> handleRegisterNative(block: () -> T): T =
    try {
        handlingRegisterNative.set(true)
        block()
    } finally {
        handlingRegisterNative.set(false)
    }

val isHandlingRegisterNative: Boolean
    get() = handlingRegisterNative.get()

/**
 * Maps a name to a single Key; all access goes through the lock in asJniFeatureKey.
 */
private val JNI_FEATURE_KEY_CACHE = HashMap<String, Key<CachedValue<*>>>()

/**
 * The same name always yields the same Key instance, so cached values are found again; on the
 * registerNative path the name gets the suffix "-RegisterNative", which gives separate entries,
 * e.g. "foo" and "foo-RegisterNative". Callers must use one T per name, because the cast is
 * unchecked.
 */
fun <T> String.asJniFeatureKey(): Key<CachedValue<T>> =
    synchronized(JNI_FEATURE_KEY_CACHE) {
        JNI_FEATURE_KEY_CACHE.computeIfAbsent("$this${if (isHandlingRegisterNative) "-RegisterNative" else ""}") {
            Key.create(it)
        } as Key<CachedValue<T>>
    }

/**
 * Returns null for an invalid element. RecursionManager returns null instead of running block
 * again when the same element and key are already being computed on this thread. The result is
 * dropped when the containing file changes, and also when the result itself, if it is a
 * ModificationTracker, reports a change.
 */
fun <T> PsiElement.createCacheResult(
    key: Key<CachedValue<T>>,
    block: () -> T
): CachedValueProvider.Result<T>? {
    if (!isValid) return null

    return (RecursionManager.doPreventingRecursion(this to key, true, block) as T)
        .run {
            if (this is ModificationTracker) {
                CachedValueProvider.Result(this, containingFile, this)
            } else {
                CachedValueProvider.Result(this, containingFile)
            }
        }
}

/**
 * Adds quotes only; quotes inside the string are not escaped.
 */
fun String.quoted(): String =
    "\"$this\""

/**
 * Shared by reportJniPerf to decide whether to sample a run.
 */
@JvmField
val random: Random = Random()

fun Project.reportJniUsage(inspectionType: JniInspectionType) {
    sendJniEvent(JniInspectionEvent.newBuilder().setType(inspectionType).setEventCategory(EventCategory.USAGE_EVENT))
}

/**
 * Runs the passed block and reports the amount of time the execution took.
 *
 * To further minimize overhead, clients can also optionally sample 1 out of x runs to decide
 * whether to report or not, pass to [inverseSampleRate]
 *
 * This will set yourself up to receive a [JniUsageEventReporter] instance, which may be passed
 * down to any functions that wish to add additional data to the metric report.
 */
inline fun <reified T> Project.reportJniPerf(
    inspectionType: JniInspectionType,
    inverseSampleRate: Int = 1,
    block: JniUsageEventReporter.() -> T
): T {
    // The reporter is the receiver of block, so code inside it can send usage events of the same
    // inspection type.
    val reporter = JniUsageEventReporter(this, inspectionType)
    val start = Instant.now()

    return try {
        block(reporter)
    } finally {
        // nextInt(n) returns 0 with chance 1/n: n = 1 always reports and n = 10 reports about one
        // run in ten. This runs in finally, so timing is reported even when block throws. n must
        // be positive, or nextInt throws.
        if (random.nextInt(inverseSampleRate) == 0) {
            val end = Instant.now()
            sendJniEvent(JniInspectionEvent.newBuilder().setType(inspectionType).setEventCategory(EventCategory.PERFORMANCE_EVENT).setPerformanceEvent(
                JniInspectionEvent.PerformanceEvent.newBuilder()
                    .setDelayMs(Duration.between(start, end).toMillis().toInt())
            ))
        }
    }
}

/**
 * Wraps the JNI event in an AndroidStudioEvent of kind JNI_INSPECTION, tags it with the project id
 * and logs it.
 */
fun Project.sendJniEvent(eventBuilder: JniInspectionEvent.Builder) {
    val builder = AndroidStudioEvent.newBuilder()
        .setKind(AndroidStudioEvent.EventKind.JNI_INSPECTION)
        .setJniInspectionEvent(eventBuilder)
    UsageTracker.log(UsageTrackerUtils.withProjectId(builder, this))
}

/**
 * Hands out names that are not yet taken, starting with [taken]; a taken name is bumped as `x` →
 * `x_1` and `x_1` → `x_2`.
 */
class NameGenerator(vararg taken: String) {
    /**
     * Grows with each generated name, so repeated requests for the same name never return it
     * twice.
     */
    private val takenNames = taken.toMutableSet()

    /**
     * Example: with x and x_1 taken, "x" becomes x_1, which is taken and bumps to x_2, which is
     * free and is returned and recorded. A suffix like 09 becomes 10.
     */
    fun generateUniqueName(name: String): String {
        var candidate = name
        while (candidate in takenNames) {
            val match = END_WITH_NUMBER_PATTERN.matchEntire(candidate)
            // A numeric suffix too large for Int makes toInt throw NumberFormatException.
            candidate = if (match != null) "${match.groupValues[1]}_${match.groupValues[2].toInt() + 1}" else "${candidate}_1"
        }
        takenNames += candidate
        return candidate
    }
}

/** Where the value of a variable comes from. */
sealed class DataSource {
    /**
     * The PSI element that produces the value.
     */
    abstract val sourceElement: PsiElement
}

class ParameterDeclarationDataSource(val parameterDeclaration: OCParameterDeclaration) : DataSource() {
    override val sourceElement: PsiElement get() = parameterDeclaration
}

class CallExpressionDataSource(val callExpression: OCCallExpression) : DataSource() {
    override val sourceElement: PsiElement get() = callExpression
}

/**
 * A parameter of the enclosing function, or a local variable whose one value is a call: its
 * initializer when it is never assigned again, or its single assignment. Null otherwise, such as
 * for globals or variables assigned several times.
 */
val OCReferenceExpression.dataSource: DataSource?
    get() {
        // References outside any function have no data source.
        val function = PsiTreeUtil.getParentOfType(this, OCFunctionDeclaration::class.java, true) ?: return null
        return when (val target = reference?.resolve()) {
            is OCParameterDeclaration ->
                if (target.parent == function.parameterList) ParameterDeclarationDataSource(target) else null
            is OCDeclarator -> {
                // The variable must be declared in the same innermost function as the reference.
                if (PsiTreeUtil.getParentOfType(target, OCFunctionDeclaration::class.java, true) != function) return null
                // Collects the right-hand sides of all assignments in the function whose target
                // resolves to this variable.
                val assignedValues = PsiTreeUtil.findChildrenOfType(function, OCAssignmentExpression::class.java)
                    .filter { (it.receiverExpression as? OCReferenceExpression)?.reference?.resolve() == target }
                    .map { it.sourceExpression }
                // Example: jclass c = env->FindClass(n) with no reassignment gives that call;
                // jclass c; c = f(); gives f(); an initializer plus any assignment gives null. A
                // value that is not a call also gives null.
                val value = when {
                    assignedValues.isEmpty() -> target.initializer
                    target.initializer == null -> assignedValues.singleOrNull()
                    else -> null
                }
                (value as? OCCallExpression)?.let { CallExpressionDataSource(it) }
            }
            else -> null
        }
    }

/** Reports the use of a JNI feature of [inspectionType]. */
class JniUsageEventReporter(private val project: Project, private val inspectionType: JniInspectionType) {
    /**
     * Sends a usage event with the inspection type given at construction.
     */
    fun reportJniUsage() = project.reportJniUsage(inspectionType)
}
