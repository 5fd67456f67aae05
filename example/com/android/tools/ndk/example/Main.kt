/*
 * Runs the plug-in's JNI and native-sync code against a small sample project and prints what each
 * piece returns. main writes the sample sources into a temporary directory and creates the
 * extensions named in plugin.xml by reflection. It then registers the file-based indexes and
 * builds the PSI for those sources by hand in SamplePsi, which also keeps references to the
 * expressions the JNI jobs query. The sync jobs run first, then the JNI jobs, and the directory is
 * deleted at the end. SampleFiles.JNI_FUNCTIONS feeds both the written jni.h text and its
 * hand-built PSI, so the two list the same functions.
 */
package com.android.tools.ndk.example

import com.android.tools.analytics.UsageTracker
import com.android.tools.idea.ndk.NativeWorkspaceProvider
import com.android.tools.ndk.jni.model.JvmMethodInfo
import com.android.tools.ndk.jni.model.NativeMethodInfo
import com.android.tools.ndk.jni.model.toJniCall
import com.android.tools.ndk.jni.service.JniInfoInferencer
import com.android.tools.ndk.jni.service.JniMethodResolver
import com.android.tools.ndk.jni.utils.findAllJniCalls
import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.choose
import com.intellij.lang.jvm.JvmModifier.NATIVE
import com.intellij.lang.jvm.JvmModifier.PRIVATE
import com.intellij.lang.jvm.JvmModifier.PUBLIC
import com.intellij.lang.jvm.JvmModifier.STATIC
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.LeafPsiElement
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiManager
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileBasedIndexExtension
import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCDeclarator
import com.jetbrains.cidr.lang.psi.OCExpression
import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration
import com.jetbrains.cidr.lang.psi.OCLiteralExpression
import com.jetbrains.cidr.lang.psi.call
import com.jetbrains.cidr.lang.psi.cast
import com.jetbrains.cidr.lang.psi.declarator
import com.jetbrains.cidr.lang.psi.deref
import com.jetbrains.cidr.lang.psi.function
import com.jetbrains.cidr.lang.psi.initializer
import com.jetbrains.cidr.lang.psi.literal
import com.jetbrains.cidr.lang.psi.member
import com.jetbrains.cidr.lang.psi.ref
import com.jetbrains.cidr.lang.symbols.OCSymbol
import com.jetbrains.cidr.lang.symbols.OCSymbolKind
import com.jetbrains.cidr.lang.types.OCIntType
import com.jetbrains.cidr.lang.types.OCPointerType
import com.jetbrains.cidr.lang.types.OCStructType
import com.jetbrains.cidr.lang.types.OCType
import com.jetbrains.cidr.lang.types.OCVoidType
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.addKtFile
import org.jetbrains.kotlin.psi.companion
import org.jetbrains.kotlin.psi.function
import org.jetbrains.kotlin.psi.klass
import java.io.File
import java.nio.file.Files
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Does the host's part for this plug-in: loads what plugin.xml registers, lays a small project on
 * disk, gives the host the PSI of its files, and runs each job, printing what it returns.
 */
fun main() {
  val root = Files.createTempDirectory("ndk-sample").toFile()
  // The files must be on disk before SamplePsi and runSyncJobs run, since both look them up with
  // VfsUtil.findFileByIoFile and fail on a missing file, either through !! or by reading it.
  SampleFiles.write(root)
  val project = Project("sample", root.path)
  val plugin = PluginXml.load()
  // Each index extension is registered before SamplePsi adds its files to the PsiManager.
  plugin.fileBasedIndexes.forEach { FileBasedIndex.getInstance().registerExtension(it) }
  val sample = SamplePsi(project, root)

  // Sync jobs first, then JNI jobs, each printing its own sections to standard output.
  runSyncJobs(project, root, plugin.nativeWorkspaceProvider)
  runJniJobs(project, sample, plugin.completionContributor)
  root.deleteRecursively()
}

/** The extensions plugin.xml registers, made as the host makes them. */
class PluginXml(
  val completionContributor: CompletionContributor,
  val fileBasedIndexes: List<FileBasedIndexExtension<*, *>>,
  val nativeWorkspaceProvider: NativeWorkspaceProvider
) {
  companion object {
    /**
     * Parses the plugin.xml found on the classpath and builds each registered extension; a missing
     * resource fails the !! at once.
     */
    fun load(): PluginXml {
      val xml = PluginXml::class.java.getResourceAsStream("/META-INF/plugin.xml")!!.use {
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it)
      }
      // For every element with the tag, in document order, loads the class named by the attribute
      // and calls its no-argument constructor; a class without one, or an element without the
      // attribute, throws.
      fun instances(tag: String, attribute: String): List<Any> {
        val nodes = xml.getElementsByTagName(tag)
        return (0 until nodes.length).map {
          Class.forName(nodes.item(it).attributes.getNamedItem(attribute).nodeValue).getDeclaredConstructor().newInstance()
        }
      }
      // single() requires exactly one completion contributor and one workspace provider, while any
      // number of index extensions, zero included, is accepted.
      return PluginXml(
        instances("completion.contributor", "implementationClass").single() as CompletionContributor,
        instances("fileBasedIndex", "implementation").map { it as FileBasedIndexExtension<*, *> },
        instances("nativeWorkspaceProvider", "implementation").single() as NativeWorkspaceProvider
      )
    }
  }
}

/**
 * Prints one section per piece of the JNI support, each working on the PSI and references that
 * SamplePsi prepared; the two completion sections print the file text after their insertion.
 */
fun runJniJobs(project: Project, sample: SamplePsi, contributor: CompletionContributor) {
  val inferencer = JniInfoInferencer.getInstance(project)
  val resolver = JniMethodResolver.getInstance(project)

  println("\n== toJniCall")
  for (file in listOf(sample.cpp, sample.c)) {
    // Walks every element of each file; toJniCall yields null for a call it does not treat as a
    // JNI call, which prints as null.
    file.walk().filterIsInstance<OCCallExpression>().forEach {
      println("${file.name}: ${it.text} -> ${it.toJniCall()?.javaClass?.simpleName}")
    }
  }

  println("\n== JniInfoInferencer")
  // Each reference points at the local named in a call, e.g. findClassResult refers to cls, set
  // from env->FindClass("com/example/Native").
  println("FindClass result class: ${inferencer.inferTypeInfo(sample.findClassResult)}")
  println("GetMethodID result method: ${inferencer.inferMethodInfo(sample.getMethodIdResult)?.description}")
  println("GetFieldID result field: ${inferencer.inferFieldInfo(sample.getFieldIdResult)}")
  println("CallObjectMethod result type: ${inferencer.inferTypeInfo(sample.callObjectMethodResult)}")
  // greetClazz is the jclass parameter of greet and topLevelNames the jobjectArray parameter names
  // of the C function, so these two ask about parameters rather than call results.
  println("parameter clazz of greet: ${inferencer.inferTypeInfo(sample.greetClazz)}")
  println("parameter names of topLevel (C): ${inferencer.inferTypeInfo(sample.topLevelNames)}")

  println("\n== JniMethodResolver")
  val nativeMethods = resolver.getAllJavaOrKotlinNativeMethods()
  for (method in nativeMethods) {
    // Resolves each Java or Kotlin native method to its C/C++ functions, then each of those back
    // to JVM methods, printing both directions on one line.
    val functions = resolver.resolveJavaOrKotlinMethod(method)
    println("${method.className.shortName}.${method.description} -> ${functions.map { it.psiElement.name }}" +
            " -> back ${functions.flatMap { resolver.resolveNativeMethod(it) }.map { it.description }}")
  }
  // The class comes from the first native method returned, and first() throws if there is none; in
  // the Java sample add is declared twice and greet once.
  println("overloaded: add ${resolver.isOverloaded(nativeMethods.first().className, "add")}, " +
          "greet ${resolver.isOverloaded(nativeMethods.first().className, "greet")}")

  println("\n== JvmMethodInfo")
  // Methods for which fromJavaMethod returns null are dropped; the rest of the single class in
  // Native.java are printed.
  val methods = sample.java.classes.single().methods.mapNotNull { JvmMethodInfo.fromJavaMethod(it) }
  for (info in methods) printMethod(info)
  // The property is set before each pass, so fromKotlinFunction runs once per mode; it stays at
  // true after the loop.
  for (k2 in listOf(false, true)) {
    System.setProperty("idea.kotlin.plugin.use.k2", k2.toString())
    println("-- Kotlin, ${if (k2) "K2" else "K1"} mode")
    sample.kotlin.walk().filterIsInstance<KtFunction>().forEach { JvmMethodInfo.fromKotlinFunction(it)?.let(::printMethod) }
  }

  println("\n== JNI function stub completion in ${sample.c.name}")
  // An empty leaf appended to the C file, with its offset at the end of the text, puts the caret
  // outside every function and literal, so JniCompletionContributor hands it to the stub provider.
  val caret = sample.c.add(LeafPsiElement("")).also { it.textOffset = sample.c.text.length }
  val stubs = complete(contributor, caret)
  println("offered: $stubs")
  // Inserts the first stub whose lookup string begins with "Holder." at the caret, with start
  // equal to end so no text is replaced; first throws if no such stub is offered.
  choose(stubs.first { it.lookupString.startsWith("Holder.") }, sample.c, caret.textOffset, caret.textOffset)
  println(sample.c.text)

  println("== RegisterNatives completion in ${sample.cpp.name}")
  // The empty name literal of the second JNINativeMethod entry; a method-name literal in such an
  // entry routes completion to the RegisterNatives provider.
  val nameLiteral = sample.newEntryName
  val entries = complete(contributor, nameLiteral)
  println("offered: $entries")
  // single() requires exactly one offered entry; one past the literal's start falls between its
  // two quotes.
  choose(entries.single(), sample.cpp, nameLiteral.textOffset + 1, nameLiteral.textOffset + 1)
  // Keeps only lines containing an opening brace followed by a quote, which are the entries of the
  // methods table.
  println(sample.cpp.text.lines().filter { "{\"" in it }.joinToString("\n"))

  println("\n== findAllJniCalls")
  for (name in listOf("RegisterNatives", "FindClass")) {
    // Looks up the call sites of each named JNI function across the project's files.
    println("$name: ${project.findAllJniCalls(name).map { "${it.containingFile.name}: ${it.text}" }}")
  }

  println("\n== usage events")
  UsageTracker.loggedEvents.forEach {
    // The !! requires every logged event to carry a JNI inspection event.
    val event = it.jniInspectionEvent!!
    // For a performance event only whether delayMs is non-negative is printed, never the delay
    // itself.
    println("${it.kind} ${event.type} ${event.eventCategory}${event.performanceEvent?.let { p -> " ${p.delayMs >= 0}" } ?: ""}")
  }
}

private fun complete(contributor: CompletionContributor, position: PsiElement) =
  CompletionResultSet().also { contributor.fillCompletionVariants(CompletionParameters(position, position), it) }.elements

private fun printMethod(info: JvmMethodInfo) {
  // Prints the description, the JNI function name derived for the method and its method type;
  // native methods also get their generated C++ function, indented four spaces.
  println("${info.description}: ${info.toJniNativeMethodId().functionName} ${info.methodType}")
  if (info.isNative) println(info.generateNativeMethod(cpp = true).prependIndent("    "))
}

/** The text of the sample project's files. */
object SampleFiles {
  /**
   * Five native methods, add overloaded on int and long, plus describe and the counter field,
   * which greet's C++ code reaches through GetMethodID and GetFieldID.
   */
  val JAVA = """
    package com.example;

    public class Native {
        private int counter;

        public native int add(int a, int b);
        public native long add(long a, long b);
        public static native String greet(String name);
        public native void registered(int[] values);
        public native boolean pending(String text);

        public String describe() { return "counter " + counter; }
    }
  """.trimIndent()

  val KOTLIN = """
    package com.example

    external fun topLevel(count: Int, names: Array<String>, label: String?): Long

    class Holder {
        companion object {
            @JvmStatic external fun create(size: Int): UInt
        }
    }
  """.trimIndent()

  /**
   * The two add functions carry the __II and __JJ argument-signature suffixes JNI uses for
   * overloaded names, greet calls the JNI functions whose results the inferencer is asked about,
   * and the methods table ends in an empty entry where completion runs.
   */
  val CPP = """
    #include <jni.h>

    extern "C" JNIEXPORT jint JNICALL
    Java_com_example_Native_add__II(JNIEnv *env, jobject thiz, jint a, jint b) {
        return a + b;
    }

    extern "C" JNIEXPORT jlong JNICALL
    Java_com_example_Native_add__JJ(JNIEnv *env, jobject thiz, jlong a, jlong b) {
        return a + b;
    }

    extern "C" JNIEXPORT jstring JNICALL
    Java_com_example_Native_greet(JNIEnv *env, jclass clazz, jstring name) {
        jclass cls = env->FindClass("com/example/Native");
        jmethodID describe = env->GetMethodID(cls, "describe", "()Ljava/lang/String;");
        jobject instance = env->AllocObject(cls);
        jobject text = env->CallObjectMethod(instance, describe);
        jfieldID counter = env->GetFieldID(cls, "counter", "I");
        jint count = env->GetIntField(instance, counter);
        jobjectArray names = env->NewObjectArray(count, env->FindClass("java/lang/String"), name);
        return (jstring) text;
    }

    static void nativeRegistered(JNIEnv *env, jobject thiz, jintArray values) {
    }

    static JNINativeMethod methods[] = {
        {"registered", "([I)V", (void *) nativeRegistered},
        {"", ""},
    };

    JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
        JNIEnv *env;
        vm->GetEnv((void **) &env, JNI_VERSION_1_6);
        jclass clazz = env->FindClass("com/example/Native");
        env->RegisterNatives(clazz, methods, 1);
        return JNI_VERSION_1_6;
    }
  """.trimIndent()

  /**
   * JNI functions are called in the C form (*env)->name(env, ...), and the function name follows
   * the Java name of Util.kt's top-level function in class UtilKt.
   */
  val C = """
    JNIEXPORT jlong JNICALL
    Java_com_example_UtilKt_topLevel(JNIEnv *env, jclass clazz, jint count, jobjectArray names, jstring label) {
        jsize length = (*env)->GetArrayLength(env, names);
        jclass cls = (*env)->GetObjectClass(env);
        jclass string = (*env)->FindClass(env, "java/lang/String");
        return length;
    }
  """.trimIndent() + "\n"

  /** The functions of the JNI function table that the sample uses, with the JNI type they return. */
  val JNI_FUNCTIONS = listOf(
    "FindClass" to "jclass", "GetMethodID" to "jmethodID", "GetFieldID" to "jfieldID", "AllocObject" to "jobject",
    "CallObjectMethod" to "jobject", "GetIntField" to "jint", "NewObjectArray" to "jobjectArray",
    "GetArrayLength" to "jsize", "GetObjectClass" to "jclass", "RegisterNatives" to "jint")

  /**
   * jni.h with a C++ branch, where JNIEnv is _JNIEnv with member functions, and a C branch, where
   * JNIEnv is a pointer to the function table; the members of both structs are generated from
   * JNI_FUNCTIONS.
   */
  val JNI_H = """
    #ifndef JNI_H_
    #define JNI_H_

    typedef unsigned char jboolean;
    typedef int jint;
    typedef long jlong;
    typedef jint jsize;
    typedef struct _jfieldID *jfieldID;
    typedef struct _jmethodID *jmethodID;
    #ifdef __cplusplus
    class _jobject {}; class _jclass : public _jobject {}; class _jstring : public _jobject {};
    class _jobjectArray : public _jobject {}; class _jintArray : public _jobject {};
    typedef _jobject *jobject; typedef _jclass *jclass; typedef _jstring *jstring;
    typedef _jobjectArray *jobjectArray; typedef _jintArray *jintArray;
    typedef _JNIEnv JNIEnv;
    #else
    typedef void *jobject; typedef jobject jclass; typedef jobject jstring;
    typedef jobject jobjectArray; typedef jobject jintArray;
    typedef const struct JNINativeInterface *JNIEnv;
    #endif

    typedef struct { const char *name; const char *signature; void *fnPtr; } JNINativeMethod;

    struct JNINativeInterface {
    ${JNI_FUNCTIONS.joinToString("\n") { (name, type) -> "    $type (*$name)(JNIEnv *, ...);" }}
    };

    struct _JNIEnv {
        const struct JNINativeInterface *functions;
    #ifdef __cplusplus
    ${JNI_FUNCTIONS.joinToString("\n") { (name, type) -> "    $type $name(...) { return functions->$name(this); }" }}
    #endif
    };

    #define JNIEXPORT __attribute__ ((visibility ("default")))
    #define JNICALL
    #define JNI_VERSION_1_6 0x00010006

    #endif
  """.trimIndent()

  /**
   * Writes each file under root with its parent directories: the Java and Kotlin sources, the two
   * native modules with their CMakeLists.txt, jni.h under the NDK sysroot, and empty clang and
   * clang++ files for the sync to name as compilers.
   */
  fun write(root: File) {
    fun put(path: String, text: String) = File(root, path).apply { parentFile.mkdirs(); writeText(text) }
    put("app/src/main/java/com/example/Native.java", JAVA)
    put("app/src/main/java/com/example/Util.kt", KOTLIN)
    put("app/src/main/cpp/native-lib.cpp", CPP)
    put("app/src/main/cpp/CMakeLists.txt", "cmake_minimum_required(VERSION 3.22)\nproject(app)\nadd_library(app SHARED native-lib.cpp)\n")
    put("lib/src/main/cpp/legacy.c", C)
    put("lib/src/main/cpp/CMakeLists.txt", "cmake_minimum_required(VERSION 3.22)\nproject(lib C)\nadd_library(lib SHARED legacy.c)\n")
    put("ndk/sysroot/usr/include/jni.h", JNI_H)
    put("ndk/bin/clang", "")
    put("ndk/bin/clang++", "")
  }
}

/** The PSI of the sample's source files, built by hand as the host's parser would, and handed to the host. */
class SamplePsi(project: Project, private val root: File) {
  /**
   * Adds the file to the PsiManager and returns it, so it can sit in an initializer chain.
   */
  private fun <T : PsiFile> T.register() = also { PsiManager.getInstance(project).addFile(it) }
  /**
   * Throws when the file is missing, so SampleFiles.write must have run first.
   */
  private fun file(path: String) = VfsUtil.findFileByIoFile(File(root, path), false)!!

  private fun structType(name: String, typedefName: String? = null) = OCStructType(OCSymbol(name, OCSymbolKind.STRUCT), typedefName)
  private fun handle(name: String): OCType = OCPointerType(structType(name))
  private val jint = OCIntType("int")
  private val jlong = OCIntType("long")
  /**
   * The C++ JNIEnv *: a pointer to struct _JNIEnv under the typedef JNIEnv.
   */
  private val cppEnv = OCPointerType(structType("_JNIEnv", "JNIEnv"))
  /**
   * In C, JNIEnv is itself a pointer to the function table, so a JNIEnv * parameter has two
   * pointer levels.
   */
  private val cEnv = OCPointerType(OCPointerType(structType("JNINativeInterface")))
  /**
   * In the C branch jobject and its aliases are all void *.
   */
  private val cObject = OCPointerType(OCVoidType())

  val jniH = OCFile(project, file("ndk/sysroot/usr/include/jni.h")).register().apply {
    declarator("JNIEnv", cEnv.refType, kind = OCSymbolKind.TYPEDEF)
    for (structName in listOf("JNINativeInterface", "_JNIEnv")) {
      struct(structName).apply {
        for ((name, type) in SampleFiles.JNI_FUNCTIONS) {
          // jint and jsize return int; any other JNI type returns a pointer to the struct named
          // with an underscore, e.g. jclass becomes _jclass *. Only the _JNIEnv members are
          // definitions, matching the inline bodies in the C++ branch of JNI_H.
          function(name, if (type == "jint" || type == "jsize") jint else handle("_$type"), isDefinition = structName == "_JNIEnv")
        }
      }
    }
  }

  /**
   * Mirrors SampleFiles.JAVA member for member.
   */
  val java = PsiJavaFile(project, file("app/src/main/java/com/example/Native.java"), "com.example").register().apply {
    klass("Native").apply {
      field("counter", "int", PRIVATE)
      method("add", "int", listOf("a" to "int", "b" to "int"), PUBLIC, NATIVE)
      method("add", "long", listOf("a" to "long", "b" to "long"), PUBLIC, NATIVE)
      method("greet", "String", listOf("name" to "String"), PUBLIC, STATIC, NATIVE)
      method("registered", "void", listOf("values" to "int[]"), PUBLIC, NATIVE)
      method("pending", "boolean", listOf("text" to "String"), PUBLIC, NATIVE)
      method("describe", "String", emptyList(), PUBLIC)
    }
  }

  val kotlin = project.addKtFile(file("app/src/main/java/com/example/Util.kt"), "com.example").apply {
    function("topLevel", listOf("count" to "Int", "names" to "Array<String>", "label" to "String?"), "Long", modifiers = listOf("external"))
    klass("Holder").companion().function("create", listOf("size" to "Int"), "UInt", modifiers = listOf("@JvmStatic", "external"))
  }

  /**
   * Set while cpp and c are built below; properties initialize in declaration order, so all are
   * set once the constructor returns, and reading one earlier throws.
   */
  lateinit var findClassResult: PsiElement
  lateinit var getMethodIdResult: PsiElement
  lateinit var getFieldIdResult: PsiElement
  lateinit var callObjectMethodResult: PsiElement
  lateinit var greetClazz: PsiElement
  lateinit var topLevelNames: OCExpression
  lateinit var newEntryName: OCLiteralExpression

  val cpp = OCFile(project, file("app/src/main/cpp/native-lib.cpp")).register().apply {
    // Builds env->name(args) with the given result type, using a local declarator named env when
    // the body has one, as JNI_OnLoad does, and the env parameter otherwise.
    fun jni(function: OCFunctionDeclaration, name: String, type: OCType, vararg args: OCExpression) =
      call(member(function.body!!.children.filterIsInstance<OCDeclarator>().find { it.name == "env" }?.let { ref(it) }
        ?: ref(function.param("env")), "->", name), type, *args)
    // Each overload's name ends in its descriptor suffix, II for int and JJ for long, e.g.
    // Java_com_example_Native_add__JJ.
    for ((descriptor, type) in listOf("II" to jint, "JJ" to jlong)) {
      function("Java_com_example_Native_add__$descriptor", type, "env" to cppEnv, "thiz" to handle("_jobject"), "a" to type, "b" to type)
    }
    function("Java_com_example_Native_greet", handle("_jstring"), "env" to cppEnv, "clazz" to handle("_jclass"), "name" to handle("_jstring")).apply {
      greetClazz = ref(param("clazz"))
      val cls = local("cls", handle("_jclass"), jni(this, "FindClass", handle("_jclass"), literal("\"com/example/Native\"")))
      findClassResult = ref(cls)
      val describe = local("describe", handle("_jmethodID"),
        jni(this, "GetMethodID", handle("_jmethodID"), ref(cls), literal("\"describe\""), literal("\"()Ljava/lang/String;\"")))
      getMethodIdResult = ref(describe)
      val instance = local("instance", handle("_jobject"), jni(this, "AllocObject", handle("_jobject"), ref(cls)))
      val text = local("text", handle("_jobject"), jni(this, "CallObjectMethod", handle("_jobject"), ref(instance), ref(describe)))
      callObjectMethodResult = ref(text)
      val counter = local("counter", handle("_jfieldID"),
        jni(this, "GetFieldID", handle("_jfieldID"), ref(cls), literal("\"counter\""), literal("\"I\"")))
      getFieldIdResult = ref(counter)
      val count = local("count", jint, jni(this, "GetIntField", jint, ref(instance), ref(counter)))
      local("names", handle("_jobjectArray"), jni(this, "NewObjectArray", handle("_jobjectArray"),
        ref(count), jni(this, "FindClass", handle("_jclass"), literal("\"java/lang/String\"")), ref(param("name"))))
      // The references are built apart from the locals' initializers; adding them to the body
      // places each inside greet.
      listOf(greetClazz, findClassResult, getMethodIdResult, callObjectMethodResult, getFieldIdResult).forEach { body!!.add(it) }
    }
    val registered = function("nativeRegistered", OCVoidType(), "env" to cppEnv, "thiz" to handle("_jobject"), "values" to handle("_jintArray"))
    // Kept so the completion job can place its caret in the empty name.
    newEntryName = literal("\"\"")
    val methods = declarator("methods", OCPointerType(structType("JNINativeMethod")), initializer(
      initializer(literal("\"registered\""), literal("\"([I)V\""), cast("void *", cObject, ref(registered))),
      initializer(newEntryName, literal("\"\""))))
    // The entry initializer that holds the name and signature literals.
    val newEntry = newEntryName.parent!!
    // Offsets come from the file text: if {"", ""} starts at offset N, the name literal starts at
    // N+1 and the signature literal, four characters on, at N+5.
    newEntryName.textOffset = text.indexOf("{\"\", \"\"}") + 1
    newEntry.children[1].textOffset = newEntryName.textOffset + 4
    function("JNI_OnLoad", jint, "vm" to cObject, "reserved" to cObject).apply {
      // Declared before any jni call here, so the helper finds this local env; JNI_OnLoad has no
      // env parameter.
      local("env", cppEnv)
      val clazz = local("clazz", handle("_jclass"), jni(this, "FindClass", handle("_jclass"), literal("\"com/example/Native\"")))
      // Passes the table and 1, the number of filled entries before the empty one.
      statement(jni(this, "RegisterNatives", jint, ref(clazz), ref(methods), literal("1")))
    }
  }

  val c = OCFile(project, file("lib/src/main/cpp/legacy.c")).register().apply {
    function("Java_com_example_UtilKt_topLevel", jlong, "env" to cEnv, "clazz" to cObject, "count" to jint,
             "names" to cObject, "label" to cObject).apply {
      // In the C form, env is dereferenced to reach the table and passed again as the first
      // argument.
      fun jni(name: String, type: OCType, vararg args: OCExpression) =
        call(member(deref(ref(param("env"))), "->", name), type, ref(param("env")), *args)
      // Kept so the inferencer can be asked for the type of the names parameter.
      topLevelNames = ref(param("names"))
      local("length", jint, jni("GetArrayLength", jint, topLevelNames))
      local("cls", cObject, jni("GetObjectClass", cObject))
      local("string", cObject, jni("FindClass", cObject, literal("\"java/lang/String\"")))
    }
  }
}
