/*
 * Tests JNI support against a freshly synced SampleProject, covering how JNI calls are recognised
 * in C and C++ PSI, type and method inference, resolution between native methods and functions in
 * both directions, description and stub generation, completion and insertion, finding JNI calls,
 * and usage logging. The top-level helpers extend SampleProject, and each test instance builds and
 * syncs its own sample.
 */
package com.android.tools.ndk.jni

import com.android.tools.analytics.UsageTracker
import com.android.tools.ndk.SampleProject
import com.android.tools.ndk.jni.model.ClassTypeInfo
import com.android.tools.ndk.jni.model.FindClassCall
import com.android.tools.ndk.jni.model.FullyQualifiedClassName
import com.android.tools.ndk.jni.model.GetArrayLengthCall
import com.android.tools.ndk.jni.model.INT_TYPE
import com.android.tools.ndk.jni.model.JvmArrayType
import com.android.tools.ndk.jni.model.JvmMethodInfo
import com.android.tools.ndk.jni.model.JvmObjectType
import com.android.tools.ndk.jni.model.RegisterNativesCall
import com.android.tools.ndk.jni.model.SimpleTypeInfo
import com.android.tools.ndk.jni.model.toJniCall
import com.android.tools.ndk.jni.service.JniInfoInferencer
import com.android.tools.ndk.jni.service.JniMethodResolver
import com.android.tools.ndk.jni.utils.findAllJniCalls
import com.google.wireless.android.sdk.stats.JniInspectionEvent.EventCategory
import com.google.wireless.android.sdk.stats.JniInspectionEvent.JniInspectionType
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.choose
import com.intellij.psi.LeafPsiElement
import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration
import com.jetbrains.cidr.lang.psi.OCLiteralExpression
import org.jetbrains.kotlin.psi.KtFunction
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * The package parts and the class-name parts are given as separate lists.
 */
val NATIVE = FullyQualifiedClassName(listOf("com", "example"), listOf("Native"))

/** Runs completion at [position] as the host does, with the contributor that plugin.xml registers. */
fun SampleProject.complete(position: PsiElement) = CompletionResultSet().also {
  // Returns the elements gathered into a new result set.
  plugin.completionContributor.fillCompletionVariants(CompletionParameters(position, position), it)
}.elements

/**
 * `index` picks among overloads found by name in the single Java class, and `!!` fails the test if
 * no method info results.
 */
fun SampleProject.javaMethod(name: String, index: Int = 0) =
  JvmMethodInfo.fromJavaMethod(psi.java.classes.single().findMethodsByName(name, false)[index])!!

/**
 * `single` fails unless exactly one C or C++ function has this name.
 */
fun SampleProject.function(name: String) =
  (psi.cpp.walk() + psi.c.walk()).filterIsInstance<OCFunctionDeclaration>().single { it.name == name }

/**
 * The property is cleared in `finally` even when the block throws, and it is cleared, not
 * restored, afterwards.
 */
fun <T> withK2(k2: Boolean, block: () -> T): T {
  System.setProperty("idea.kotlin.plugin.use.k2", k2.toString())
  try {
    return block()
  } finally {
    System.clearProperty("idea.kotlin.plugin.use.k2")
  }
}

class JniJobsTest {
  /**
   * Runs the default sync of both modules for arm64-v8a.
   */
  private val sample = SampleProject().apply { sync() }
  private val resolver = JniMethodResolver.getInstance(sample.project)

  @Test
  fun `recognises the JNI calls of C++ and C files`() {
    val cppCalls = sample.psi.cpp.walk().filterIsInstance<OCCallExpression>().toList()
    assertIs<FindClassCall>(cppCalls.first().toJniCall())
    assertIs<RegisterNativesCall>(cppCalls.last().toJniCall())
    // The destructuring needs at least two calls in the C file, and the second one must yield no
    // JNI call.
    val (getArrayLength, shortGetObjectClass) = sample.psi.c.walk().filterIsInstance<OCCallExpression>().toList()
    assertEquals("names", assertIs<GetArrayLengthCall>(getArrayLength.toJniCall()).arrayExpression.text)
    assertNull(shortGetObjectClass.toJniCall())
  }

  @Test
  fun `infers classes, methods, fields and parameter types`() {
    val inferencer = JniInfoInferencer.getInstance(sample.project)
    val psi = sample.psi
    assertEquals(ClassTypeInfo(JvmObjectType(NATIVE)), inferencer.inferTypeInfo(psi.findClassResult))
    assertEquals(sample.javaMethod("describe"), inferencer.inferMethodInfo(psi.getMethodIdResult))
    assertEquals(INT_TYPE, inferencer.inferFieldInfo(psi.getFieldIdResult)?.fieldType)
    // Types are compared in JVM descriptor form.
    assertEquals("Ljava/lang/String;", (inferencer.inferTypeInfo(psi.callObjectMethodResult) as SimpleTypeInfo).type?.toJvmType())
    assertEquals(ClassTypeInfo(JvmObjectType(NATIVE)), inferencer.inferTypeInfo(psi.greetClazz))
    assertEquals("[Ljava/lang/String;", (inferencer.inferTypeInfo(psi.topLevelNames) as SimpleTypeInfo).type?.toJvmType())
  }

  @Test
  fun `resolves native methods to their functions and back`() {
    // A null value means no native function is expected, and `listOfNotNull` turns it into an
    // empty list.
    val expected = mapOf(
      "add(int, int)" to "Java_com_example_Native_add__II", "add(long, long)" to "Java_com_example_Native_add__JJ",
      "greet(String)" to "Java_com_example_Native_greet", "registered(int[])" to "nativeRegistered",
      "topLevel(int, String[], String)" to "Java_com_example_UtilKt_topLevel", "pending(String)" to null, "create(int)" to null)
    val methods = resolver.getAllJavaOrKotlinNativeMethods()
    assertEquals(expected.keys, methods.map { it.description }.toSet())
    for (method in methods) {
      val functions = resolver.resolveJavaOrKotlinMethod(method)
      assertEquals(listOfNotNull(expected[method.description]), functions.map { it.psiElement.name })
      // Round trip, in which each function found must resolve back to exactly this method.
      functions.forEach { assertEquals(listOf(method), resolver.resolveNativeMethod(it)) }
    }
    // `add` has two declarations, hence the `__II` and `__JJ` suffixes above.
    assertTrue(resolver.isOverloaded(NATIVE, "add"))
    assertTrue(!resolver.isOverloaded(NATIVE, "greet"))
  }

  @Test
  fun `describes Java and Kotlin methods and generates their stubs`() {
    val add = sample.javaMethod("add")
    // Two int parameters and an int result give `(II)I`.
    assertEquals("(II)I", add.methodType)
    assertEquals("add(int, int)", add.description)
    assertEquals(
      "extern \"C\"\nJNIEXPORT jint JNICALL\nJava_com_example_Native_add__II(JNIEnv *env, jobject thiz, jint a, jint b) {\n" +
        "    // TODO: implement add()\n}", add.generateNativeMethod(cpp = true))
    val functions = sample.psi.kotlin.walk().filterIsInstance<KtFunction>().toList()
    // The same functions are described with K1 and with K2, and the results must be equal.
    val k1 = withK2(false) { functions.map { JvmMethodInfo.fromKotlinFunction(it) } }
    assertEquals(k1, withK2(true) { functions.map { JvmMethodInfo.fromKotlinFunction(it) } })
    // The top-level function in Util.kt maps to class `UtilKt`.
    assertEquals(listOf("Java_com_example_UtilKt_topLevel", "Java_com_example_Holder_create"), k1.map { it!!.toJniNativeMethodId().functionName })
    assertEquals("(I[Ljava/lang/String;Ljava/lang/String;)J", k1[0]!!.methodType)
    // A C stub has no `extern "C"`, and `jclass clazz` is passed in place of `jobject thiz`.
    assertTrue(k1[1]!!.generateNativeMethod(cpp = false).startsWith("JNIEXPORT jint JNICALL\nJava_com_example_Holder_create(JNIEnv *env, jclass clazz, jint size)"))
  }

  @Test
  fun `offers stubs for unimplemented native methods at the top level and inserts one`() {
    val c = sample.psi.c
    // Nothing is offered inside a call, nor inside a method-type string literal.
    assertEquals(emptyList(), sample.complete(c.walk().filterIsInstance<OCCallExpression>().first()))
    assertEquals(emptyList(), sample.complete(sample.psi.cpp.walk().filterIsInstance<OCLiteralExpression>().first { it.text == "\"([I)V\"" }))
    // An empty leaf at the end of the C text serves as the caret.
    val caret = c.add(LeafPsiElement("")).also { it.textOffset = c.text.length }
    val offered = sample.complete(caret)
    // Only the methods expected above to have no function are offered.
    assertEquals(listOf("Native.pending(String)", "Holder.create(int)"), offered.map { it.lookupString })
    choose(offered[1], c, caret.textOffset, caret.textOffset)
    // Choosing puts the stub at the end, and the file's start stays unchanged.
    assertTrue(c.text.startsWith("#include <jni.h>\n\nJNIEXPORT jlong JNICALL"))
    assertTrue(c.text.endsWith("}\nJNIEXPORT jint JNICALL\nJava_com_example_Holder_create(JNIEnv *env, jclass clazz, jint size) {\n    // TODO: implement create()\n}"))
  }

  @Test
  fun `offers the unlinked native methods in a RegisterNatives table and fills the method type`() {
    val name = sample.psi.newEntryName
    val offered = sample.complete(name)
    // Only `pending` is offered for the new table entry.
    assertEquals(listOf("pending"), offered.map { it.lookupString })
    choose(offered.single(), sample.psi.cpp, name.textOffset + 1, name.textOffset + 1)
    // The method type is filled from `pending`'s signature, String to boolean.
    assertTrue("{\"pending\", \"(Ljava/lang/String;)Z\"}," in sample.psi.cpp.text)
  }

  @Test
  fun `finds the calls to a JNI function in files that include jni h`() {
    // Exactly one RegisterNatives call and three FindClass calls are found, and no GetArrayLength
    // call.
    assertEquals(listOf("env->RegisterNatives(clazz, methods, 1)"), sample.project.findAllJniCalls("RegisterNatives").map { it.text })
    assertEquals(3, sample.project.findAllJniCalls("FindClass").size)
    assertEquals(emptyList(), sample.project.findAllJniCalls("GetArrayLength"))
  }

  @Test
  fun `completion reports its performance and each insertion its usage`() {
    // The two completion tests are rerun in this instance, and only the events they log are
    // checked.
    val before = UsageTracker.loggedEvents.size
    `offers stubs for unimplemented native methods at the top level and inserts one`()
    `offers the unlinked native methods in a RegisterNatives table and fills the method type`()
    val logged = UsageTracker.loggedEvents.drop(before)
    // For each completion type, in order, a performance event comes first and then a usage event.
    assertEquals(listOf(JniInspectionType.JNI_FUNCTION_STUB_COMPLETION_EVENT, JniInspectionType.REGISTER_NATIVES_COMPLETION_EVENT)
                   .flatMap { type -> listOf(EventCategory.PERFORMANCE_EVENT to type, EventCategory.USAGE_EVENT to type) },
                 logged.map { it.jniInspectionEvent!!.eventCategory to it.jniInspectionEvent!!.type })
    // Every logged event must carry a project id.
    assertTrue(logged.all { it.projectId != null })
  }
}
