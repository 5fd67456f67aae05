/*
 * Links JVM methods declared native in Java or Kotlin with their C/C++ functions, in both
 * directions. It draws on two sources: RegisterNatives calls handled by RegisterNativesProcessor,
 * and functions found by JNI naming via findCxxDeclarations. Every JVM-side lookup goes through
 * findMethodInfos. It queries a file-based index by class and method name, parses each matching
 * Kotlin or Java file, and caches the result briefly. Manual registration takes precedence, so a
 * JVM method that is registered is never also returned as linked by name.
 */
package com.android.tools.ndk.jni.service

import com.android.tools.ndk.jni.model.FullyQualifiedClassName
import com.android.tools.ndk.jni.model.JniNativeMethodId
import com.android.tools.ndk.jni.model.JvmMethodId
import com.android.tools.ndk.jni.model.JvmMethodInfo
import com.android.tools.ndk.jni.model.NativeMethodInfo
import com.android.tools.ndk.jni.utils.findAllNativeFunctions
import com.android.tools.ndk.jni.utils.findAllNativeMethods
import com.android.tools.ndk.jni.utils.containingJvmClass
import com.android.tools.ndk.jni.utils.jvmName
import com.google.common.cache.CacheBuilder
import com.google.common.util.concurrent.UncheckedExecutionException
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.indexing.FileBasedIndex
import org.jetbrains.kotlin.psi.KtFile
import java.time.Duration

/**
 * One instance exists per project, and callers obtain it through getInstance.
 */
@Service(Service.Level.PROJECT)
class JniMethodResolver private constructor(private val project: Project) {
	companion object {
		@JvmStatic
		fun getInstance(project: Project): JniMethodResolver {
			return project.getService(JniMethodResolver::class.java)
		}
	}

	val psiManager by lazy { PsiManager.getInstance(project) }
	private val registerNativesProcessor by lazy { RegisterNativesProcessor.getInstance(project) }

	// JVM methods found by class and method name, kept for one second after being written.
	private val nativeJvmMethodCache =
		CacheBuilder.newBuilder().expireAfterWrite(Duration.ofSeconds(1)).build<SimpleNativeMethodId, List<JvmMethodInfo>>()

	/**
	 * Results are produced only for RegisterNatives calls that the processor can handle, since
	 * calls where process returns null are dropped.
	 */
	fun processAllRegisterNatives() = registerNativesProcessor.allCallsToRegisterNatives
		.mapNotNull { registerNativesProcessor.process(it) }

	/**
	 * Expands every key in the native-method index through the cache, so keys whose files no
	 * longer hold a matching method contribute nothing.
	 */
	fun getAllJavaOrKotlinNativeMethods(): List<JvmMethodInfo> {
		val allNativeMethodIds = FileBasedIndex.getInstance()
			.getAllKeys(GLOBAL_NATIVE_METHOD_INDEX_ID, project)
		return allNativeMethodIds.flatMap { findMethodInfos(it) }
	}

	/**
	 * Implicit matches are only sought when the native function has a JNI-style name, and distinct
	 * removes a method reached both ways.
	 */
	fun resolveNativeMethod(nativeMethodInfo: NativeMethodInfo): List<JvmMethodInfo> {
		val registered = resolveManuallyRegistered(nativeMethodInfo)
		return (registered + ((nativeMethodInfo.nativeMethodId as? JniNativeMethodId)?.let { resolveImplicitlyLinkedNativeMethod(it) }
			?: emptyList())).distinct()
	}

	/**
	 * Every RegisterNatives call is reprocessed on each invocation. The JVM ids mapped to this
	 * native function are gathered and then expanded to declarations with the same method type.
	 */
	fun resolveManuallyRegistered(nativeMethodInfo: NativeMethodInfo): List<JvmMethodInfo> {
		val registered = mutableListOf<JvmMethodId>()
		for (onLoad in registerNativesProcessor.allCallsToRegisterNatives) {
			val processed = registerNativesProcessor.process(onLoad) ?: continue
			val jvmMethodIds = processed.jvmMethodIdToOcFunction?.getKeys(nativeMethodInfo) ?: continue
			if (jvmMethodIds.isNotEmpty()) {
				registered += jvmMethodIds
			}
		}
		return registered.flatMap { findMatchedJvmMethodInfo(it) }
	}

	fun resolveImplicitlyLinkedNativeMethod(nativeMethodId: JniNativeMethodId): List<JvmMethodInfo> {
		// When the name has an argument-type suffix and the suffix-less name already has a
		// definition, the suffixed function is treated as unlinked. This matches
		// resolveJavaOrKotlinMethod, which prefers a short-form definition.
		val argTypesWildcardIsAmbiguous = nativeMethodId.argTypes != null &&
				nativeMethodId.copy(argTypes = null).findCxxDeclarations(project).any { it.isDefinition }
		if (argTypesWildcardIsAmbiguous) {
			return emptyList()
		}
		// A null argTypes keeps all overloads. Otherwise only methods whose args second elements
		// equal argTypes are kept, and any method that is also registered manually is dropped.
		return findMethodInfos(nativeMethodId.toSimpleNativeMethodId())
			.filter {
				(nativeMethodId.argTypes == null || nativeMethodId.argTypes == it.args.map { it.second }) &&
						resolveManuallyRegistered(it.toJvmMethodId()).isEmpty()
			}
	}

	fun resolveJavaOrKotlinMethod(jvmMethodInfo: JvmMethodInfo): List<NativeMethodInfo> {
		// A registered function overrides name-based linking, so the JNI naming search is skipped.
		var declarations = resolveManuallyRegistered(jvmMethodInfo.toJvmMethodId())
		if (declarations.isNotEmpty()) {
			return declarations
		}
		if (!jvmMethodInfo.isNative) {
			return emptyList()
		}
		// The short form is tried first; a definition there takes precedence over the long form
		// with the argument-type suffix.
		declarations = jvmMethodInfo.toJniNativeMethodId(true).findCxxDeclarations(project)
		if (declarations.any { it.isDefinition }) {
			return declarations
		}
		// If the long form finds nothing, the short-form declarations that are not definitions are
		// still returned.
		return jvmMethodInfo.toJniNativeMethodId(false).findCxxDeclarations(project)
			.ifEmpty { declarations }
	}

	/**
	 * Runs the same scan as the public overload but in the reverse direction, collecting the
	 * native functions mapped to this JVM id.
	 */
	private fun resolveManuallyRegistered(jvmMethodId: JvmMethodId): List<NativeMethodInfo> {
		val registered = mutableListOf<NativeMethodInfo>()
		for (onLoad in registerNativesProcessor.allCallsToRegisterNatives) {
			val processed = registerNativesProcessor.process(onLoad) ?: continue
			val nativeMethodInfo = processed.jvmMethodIdToOcFunction?.getValues(jvmMethodId) ?: continue
			if (nativeMethodInfo.isNotEmpty()) {
				registered += nativeMethodInfo
			}
		}
		return registered.toList()
	}

	/**
	 * The index key carries only the class and name, so overloads with a different methodType are
	 * filtered out here.
	 */
	private fun findMatchedJvmMethodInfo(jvmMethodId: JvmMethodId): List<JvmMethodInfo> =
		findMethodInfos(SimpleNativeMethodId(jvmMethodId.className, jvmMethodId.methodName))
			.filter { it.methodType == jvmMethodId.methodType }

	/**
	 * Returns true only when at least two native declarations share this class and method name.
	 */
	fun isOverloaded(className: FullyQualifiedClassName, methodName: String): Boolean {
		val unknownArgsMatches =
			findMethodInfos(SimpleNativeMethodId(className, methodName))
		return unknownArgsMatches.size > 1
	}

	fun findDeclaredJniMethods(className: FullyQualifiedClassName, methodName: String): List<JvmMethodInfo> =
		findMethodInfos(SimpleNativeMethodId(className, methodName))

	private fun findMethodInfos(id: SimpleNativeMethodId): List<JvmMethodInfo> {
		try {
			return nativeJvmMethodCache.get(id) {
				// The index search is limited to project files.
				val globalScope = GlobalSearchScope.projectScope(project)
				FileBasedIndex.getInstance().getContainingFiles(GLOBAL_NATIVE_METHOD_INDEX_ID, id, globalScope)
					.flatMap { file ->
						when (val psiFile = psiManager.findFile(file)) {
							is KtFile -> psiFile.findAllNativeFunctions {
								// The index only selects candidate files, so each function is
								// re-checked, because a file can hold other native methods.
								it.containingJvmClass == id.className && it.jvmName == id.methodName
							}
								.mapNotNull { JvmMethodInfo.fromKotlinFunction(it) }

							is PsiJavaFile -> psiFile.findAllNativeMethods {
								it.containingClass?.qualifiedName == id.className.java && it.name == id.methodName
							}
								.mapNotNull { JvmMethodInfo.fromJavaMethod(it) }

							else -> emptyList()
						}
					}
			}
		} catch (exception: UncheckedExecutionException) {
			// The cache wraps loader failures, so the original cause is rethrown to give callers
			// the loader's own exception.
			throw exception.cause!!
		}
	}

	/**
	 * Drops the given entries before their one-second expiry, so the next lookup reads the index
	 * again.
	 */
	fun invalidate(keys: Collection<SimpleNativeMethodId>) = nativeJvmMethodCache.invalidateAll(keys)
}
