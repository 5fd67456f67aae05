/*
 * Checks the rules of the JNI support: how Java_ function names are escaped and parsed, which
 * JNIEnv call forms count in C and in C++ files, how a jclass variable's value is inferred, how
 * Java methods and native functions resolve to each other, how Kotlin types map to JVM types and
 * how native parameter names are generated. Each test builds C, C++, Java or Kotlin PSI inside the
 * SampleProject held in a field, using the small builders at the top. It then asks the JNI model
 * or a project service (JniInfoInferencer, JniMethodResolver) for its answer.
 */
package com.android.tools.ndk.jni

import com.android.tools.ndk.SampleProject
import com.android.tools.ndk.jni.model.ClassTypeInfo
import com.android.tools.ndk.jni.model.FindClassCall
import com.android.tools.ndk.jni.model.FullyQualifiedClassName
import com.android.tools.ndk.jni.model.INT_TYPE
import com.android.tools.ndk.jni.model.JniNativeMethodId
import com.android.tools.ndk.jni.model.JvmArrayType
import com.android.tools.ndk.jni.model.JvmMethodInfo
import com.android.tools.ndk.jni.model.JvmObjectType
import com.android.tools.ndk.jni.model.NativeMethodInfo
import com.android.tools.ndk.jni.model.toJniCall
import com.android.tools.ndk.jni.service.JniInfoInferencer
import com.android.tools.ndk.jni.service.JniMethodResolver
import com.intellij.lang.jvm.JvmModifier
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiManager
import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.cidr.lang.psi.assign
import com.jetbrains.cidr.lang.psi.call
import com.jetbrains.cidr.lang.psi.deref
import com.jetbrains.cidr.lang.psi.function
import com.jetbrains.cidr.lang.psi.literal
import com.jetbrains.cidr.lang.psi.member
import com.jetbrains.cidr.lang.psi.ref
import com.jetbrains.cidr.lang.symbols.OCSymbol
import com.jetbrains.cidr.lang.symbols.OCSymbolKind
import com.jetbrains.cidr.lang.types.OCPointerType
import com.jetbrains.cidr.lang.types.OCStructType
import com.jetbrains.cidr.lang.types.OCVoidType
import org.jetbrains.kotlin.psi.addKtFile
import org.jetbrains.kotlin.psi.function
import org.jetbrains.kotlin.psi.klass
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull

/**
 * A struct type made straight from a symbol; handle wraps it in a pointer, so handle("_JNIEnv") is
 * the C++ JNIEnv pointer type.
 */
private fun struct(name: String) = OCStructType(OCSymbol(name, OCSymbolKind.STRUCT))
private fun handle(name: String) = OCPointerType(struct(name))

class JniRulesTest {
  private val sample = SampleProject()

  // Writes text to the sample path, creating parent dirs first, and returns its VirtualFile; the
  // default text includes jni.h, and !! fails the test at once if the file system has no entry.
  private fun newFile(path: String, text: String = "#include <jni.h>\n") =
    VfsUtil.findFileByIoFile(sample.file(path).apply { parentFile.mkdirs(); writeText(text) }, false)!!

  private fun cppFile(path: String) = OCFile(sample.project, newFile(path)).also { PsiManager.getInstance(sample.project).addFile(it) }

  @Test
  fun `JNI names escape as the specification says and parse back`() {
    // Package segments and nested class names are kept apart, so the underscore in b_c and the
    // step from Outer to Inner are escaped differently.
    val id = JniNativeMethodId(
      FullyQualifiedClassName(listOf("a", "b_c"), listOf("Outer", "Inner")), "m_\u00e9",
      listOf(JvmArrayType(INT_TYPE), JvmObjectType(FullyQualifiedClassName.fromString("java.lang.String"))))
    assertEquals("Java_a_b_1c_Outer_00024Inner_m_1_000e9___3ILjava_lang_String_2", id.functionName)
    assertEquals(id, JniNativeMethodId.fromFunctionName(id.functionName))
    // With argTypes null, the short name drops the "__" signature part, and parsing a name without
    // "__" gives null argTypes back.
    assertEquals("Java_a_b_1c_Outer_00024Inner_m_1_000e9", id.copy(argTypes = null).functionName)
    assertEquals(id.copy(argTypes = null), JniNativeMethodId.fromFunctionName("Java_a_b_1c_Outer_00024Inner_m_1_000e9"))
    // A trailing "__" with nothing after it is an empty signature: an empty list, not null.
    assertEquals(emptyList(), JniNativeMethodId.fromFunctionName("Java_a_B_m__")?.argTypes)
    // A name without the Java_ prefix is no JNI name at all.
    assertNull(JniNativeMethodId.fromFunctionName("nativeRegistered"))
    // Q is no JVM type descriptor, so the whole name is rejected rather than parsed without its
    // arguments.
    assertNull(JniNativeMethodId.fromFunctionName("Java_a_B_m__Q"))
  }

  @Test
  fun `toJniCall takes only the JNIEnv forms of the file's language`() {
    val file = cppFile("app/src/main/cpp/forms.cpp")
    // Four parameters: a JNIEnv pointer, a _JNIEnv by value, a pointer to an unrelated struct and
    // the double pointer that C code uses as JNIEnv.
    val f = file.function("f", OCVoidType(), "env" to handle("_JNIEnv"), "value" to struct("_JNIEnv"), "other" to handle("Other"),
                          "table" to OCPointerType(handle("JNINativeInterface")))
    // Builds qualifier-token-FindClass("a/B") as a statement of f and returns what toJniCall makes
    // of it.
    fun findClass(qualifier: String, token: String) =
      call(member(ref(f.param(qualifier)), token, "FindClass"), handle("_jclass"), literal("\"a/B\"")).also { f.statement(it) }.toJniCall()
    // In C++ only the value form with "." is taken here; the literal keeps its quotes.
    assertEquals("\"a/B\"", assertIs<FindClassCall>(findClass("value", ".")).classNameExpression?.text)
    // A JNIEnv pointer used with "." is refused, and "->" on a pointer to another struct is
    // refused too.
    assertNull(findClass("env", "."))
    assertNull(findClass("other", "->"))
    // (*table)->FindClass(table, ...) is the call form of jni.h's C interface; in a .cpp file it
    // is not taken.
    val cStyleInCpp = call(member(deref(ref(f.param("table"))), "->", "FindClass"), OCPointerType(OCVoidType()),
                           ref(f.param("table")), literal("\"a/B\""))
    assertNull(cStyleInCpp.also { f.statement(it) }.toJniCall())

    // In a .c file the C++ member form env->FindClass on a _JNIEnv pointer is not taken either.
    val c = OCFile(sample.project, newFile("lib/src/main/cpp/forms.c")).also { PsiManager.getInstance(sample.project).addFile(it) }
    val g = c.function("g", OCVoidType(), "env" to handle("_JNIEnv"))
    val cppStyleInC = call(member(ref(g.param("env")), "->", "FindClass"), handle("_jclass"), literal("\"a/B\""))
    assertNull(cppStyleInC.also { g.statement(it) }.toJniCall())
  }

  @Test
  fun `inference follows a variable's one value and gives nothing for a variable assigned twice`() {
    val file = cppFile("app/src/main/cpp/twice.cpp")
    val f = file.function("f", OCVoidType(), "env" to handle("_JNIEnv"))
    fun findClass(name: String) = call(member(ref(f.param("env")), "->", "FindClass"), handle("_jclass"), literal("\"$name\""))
    val once = f.local("once", handle("_jclass"))
    // once has no initializer and exactly one assignment, so it has one value.
    f.statement(assign(ref(once), findClass("a/Once")))
    // An initializer counts as a value, so twice has two values, just like assignedTwice below;
    // both must give null.
    val twice = f.local("twice", handle("_jclass"), findClass("a/First"))
    f.statement(assign(ref(twice), findClass("a/Second")))
    val assignedTwice = f.local("assignedTwice", handle("_jclass"))
    f.statement(assign(ref(assignedTwice), findClass("a/First")))
    f.statement(assign(ref(assignedTwice), findClass("a/Second")))
    val inferencer = JniInfoInferencer.getInstance(sample.project)
    // The literal a/Once becomes package a and class Once.
    assertEquals(ClassTypeInfo(JvmObjectType(FullyQualifiedClassName(listOf("a"), listOf("Once")))), inferencer.inferTypeInfo(f.statement(ref(once))))
    assertNull(inferencer.inferTypeInfo(f.statement(ref(twice))))
    assertNull(inferencer.inferTypeInfo(f.statement(ref(assignedTwice))))
  }

  @Test
  fun `resolution prefers the short name and a RegisterNatives binding`() {
    val file = cppFile("app/src/main/cpp/more.cpp")
    // A long name with its signature; the assertions expect it to stay unbound, as greet resolves
    // only to the short name.
    val longGreet = file.function("Java_com_example_Native_greet__Ljava_lang_String_2", handle("_jstring"))
    // A Java_ function for registered loses to the RegisterNatives binding nativeRegistered and so
    // resolves to nothing.
    val implicitRegistered = file.function("Java_com_example_Native_registered", OCVoidType())
    sample.sync()
    val resolver = JniMethodResolver.getInstance(sample.project)
    assertEquals(listOf("Java_com_example_Native_greet"), resolver.resolveJavaOrKotlinMethod(sample.javaMethod("greet")).map { it.psiElement.name })
    assertEquals(emptyList(), resolver.resolveNativeMethod(NativeMethodInfo.fromFunction(longGreet)))
    assertEquals(listOf("nativeRegistered"), resolver.resolveJavaOrKotlinMethod(sample.javaMethod("registered")).map { it.psiElement.name })
    assertEquals(emptyList(), resolver.resolveNativeMethod(NativeMethodInfo.fromFunction(implicitRegistered)))
  }

  @Test
  fun `Kotlin types map to JVM types alike in K1 and K2 modes`() {
    val file = sample.project.addKtFile(newFile("app/src/main/java/com/example/Types.kt", ""), "com.example")
    // Declares Outer.Inner so that parameter g resolves to a nested class.
    file.klass("Outer").klass("Inner")
    val mapped = file.function("mapped", listOf("a" to "Int?", "b" to "IntArray", "c" to "Array<String>?", "d" to "Exception",
                                                "e" to "Array<Int>", "f" to "List<String>", "g" to "Outer.Inner"), "UInt")
    val unsignedArgument = file.function("unsignedArgument", listOf("a" to "UInt"))
    // withK2 runs the block in each frontend mode; every answer must be the same in both.
    for (k2 in listOf(false, true)) withK2(k2) {
      val info = JvmMethodInfo.fromKotlinFunction(mapped)!!
      // Int? boxes to Integer, IntArray is [I, Array<Int> boxes its elements, List<String> erases
      // to java.util.List, Outer.Inner is joined with $, and the UInt return becomes I.
      assertEquals("(Ljava/lang/Integer;[I[Ljava/lang/String;Ljava/lang/Exception;[Ljava/lang/Integer;Ljava/util/List;Lcom/example/Outer\$Inner;)I",
                   info.methodType)
      // args[3] is d: Exception, which maps to jthrowable rather than jobject.
      assertEquals("jthrowable", info.args[3].second.toJniType())
      // A UInt parameter, unlike a UInt return, yields no method info at all.
      assertNull(JvmMethodInfo.fromKotlinFunction(unsignedArgument))
    }
  }

  @Test
  fun `generated parameter names never clash with env and thiz`() {
    val java = PsiJavaFile(sample.project, newFile("app/src/main/java/com/example/Clash.java", ""), "com.example")
      .also { PsiManager.getInstance(sample.project).addFile(it) }
    val method = java.klass("Clash").method("clash", "void", listOf("env" to "int", "env_1" to "int", "thizValue" to "int", "thiz" to "int"), JvmModifier.NATIVE)
    // Java's env clashes with JNIEnv *env and becomes env_1; the Java env_1 then finds its name
    // taken and becomes env_2; thizValue turns into thiz_value, thiz into thiz_1, and int into
    // jint.
    assertEquals(listOf("JNIEnv *env", "jobject thiz", "jint env_1", "jint env_2", "jint thiz_value", "jint thiz_1"),
                 JvmMethodInfo.fromJavaMethod(method)!!.generateNativeParameterDeclarations().map { it.text })
  }
}
