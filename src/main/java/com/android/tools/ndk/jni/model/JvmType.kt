package com.android.tools.ndk.jni.model

import com.android.tools.ndk.jni.utils.isThrowable
import com.intellij.psi.PsiArrayType
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiPrimitiveType
import com.intellij.psi.PsiType
import org.jetbrains.kotlin.analysis.api.KaSession
import org.jetbrains.kotlin.analysis.api.types.KaClassType
import org.jetbrains.kotlin.analysis.api.types.KaType
import org.jetbrains.kotlin.descriptors.ClassDescriptor
import org.jetbrains.kotlin.idea.base.utils.fqname.fqName
import org.jetbrains.kotlin.types.KotlinType

/**
 * A JVM type. Two types are equal when their descriptors are, whatever they were built from.
 */
sealed class JvmType {
  /** The JVM descriptor, e.g. `I`, `Ljava/lang/String;`, `[I`. */
  abstract fun toJvmType(): String

  /** The C type JNI uses for it, e.g. `jint`, `jstring`, `jintArray`, `void`. */
  abstract fun toJniType(): String

  /** The Java type without its package, e.g. `int`, `String`, `int[]`. */
  abstract fun toShortJavaType(): String

  override fun equals(other: Any?) = other is JvmType && other.toJvmType() == toJvmType()
  override fun hashCode() = toJvmType().hashCode()
  override fun toString() = toJvmType()

  companion object {
    @JvmStatic
    fun fromJavaType(type: PsiType): JvmType? = when (type) {
      is PsiPrimitiveType -> primitiveTypes.find { it.javaName == type.canonicalText }
      is PsiArrayType -> fromJavaType(type.componentType)?.let { JvmArrayType(it) }
      is PsiClassType -> {
        val name = type.resolve()?.let { FullyQualifiedClassName.fromJavaClass(it) }
          ?: FullyQualifiedClassName.fromString(type.canonicalText.substringBefore('<'))
        JvmObjectType(name, type.isThrowable)
      }
      else -> null
    }

    @JvmStatic
    fun fromKotlinType(type: KotlinType, allowUnsignedType: Boolean = false): JvmType? {
      val fqName = type.fqName?.asString() ?: return null
      val classCount = generateSequence(type.constructor.declarationDescriptor as? ClassDescriptor) { it.containingDeclaration as? ClassDescriptor }.count()
      return fromKotlinClass(fqName, classCount, type.isMarkedNullable, allowUnsignedType, type.isThrowable) {
        type.arguments.firstOrNull()?.type?.let { fromKotlinType(it) }
      }
    }

    @JvmStatic
    fun fromKtType(session: KaSession, type: KaType, allowUnsignedType: Boolean = false): JvmType? = with(session) {
      val classType = type as? KaClassType ?: return null
      val name = classType.classId.asFqNameString()
      val isThrowable = (sequenceOf(type) + type.allSupertypes).any { (it as? KaClassType)?.classId?.asFqNameString() == "kotlin.Throwable" }
      fromKotlinClass(name, classType.classId.relativeClassName.pathSegments().size, type.isMarkedNullable, allowUnsignedType, isThrowable) {
        classType.typeArguments.firstOrNull()?.type?.let { fromKtType(session, it) }
      }
    }

    /**
     * Maps the Kotlin class [fqName], whose last [classCount] names are classes, to its JVM type; [elementType] gives the
     * element type of an `Array<T>`.
     */
    private fun fromKotlinClass(
      fqName: String,
      classCount: Int,
      isNullable: Boolean,
      allowUnsignedType: Boolean,
      isThrowable: Boolean,
      elementType: () -> JvmType?
    ): JvmType? {
      val simpleName = fqName.removePrefix("kotlin.")
      val primitive = primitiveTypes.find { it.kotlinName == simpleName }
      val unsigned = unsignedTypes[simpleName]
      return when {
        fqName == "kotlin.Unit" -> VOID_TYPE
        fqName == "kotlin.Array" -> elementType()?.let { JvmArrayType(if (it is JvmPrimitiveType) it.boxed else it) }
        primitive != null && fqName.startsWith("kotlin.") ->
          if (isNullable) primitive.boxed else primitive
        fqName.endsWith("Array") && primitiveTypes.any { fqName == "kotlin.${it.kotlinName}Array" } ->
          JvmArrayType(primitiveTypes.first { fqName == "kotlin.${it.kotlinName}Array" })
        unsigned != null && fqName.startsWith("kotlin.") ->
          if (!allowUnsignedType) null
          else if (isNullable) JvmObjectType(FullyQualifiedClassName.fromString(fqName), isNullable = true)
          else unsigned
        fqName.startsWith("kotlin.") && simpleName in javaLangTypes -> JvmObjectType(
          FullyQualifiedClassName.fromString("java.lang." + mapOf("Any" to "Object", "Nothing" to "Void").getOrDefault(simpleName, simpleName)),
          isThrowable, isNullable)
        fqName in collectionTypes -> JvmObjectType(collectionTypes.getValue(fqName), isNullable = isNullable)
        else -> fqName.split('.').let { JvmObjectType(FullyQualifiedClassName(it.dropLast(classCount), it.takeLast(classCount)), isThrowable, isNullable) }
      }
    }

    /** Parses one descriptor such as `I` or `[Ljava/lang/String;`; null when malformed. */
    @JvmStatic
    fun fromJvmString(descriptor: String): JvmType? =
      parseDescriptor(descriptor, 0)?.takeIf { it.second == descriptor.length }?.first

    /** Parses the descriptors that follow each other in [descriptors], such as `ILjava/lang/String;`. */
    internal fun listFromJvmString(descriptors: String): List<JvmType>? {
      val result = mutableListOf<JvmType>()
      var index = 0
      while (index < descriptors.length) {
        val (type, next) = parseDescriptor(descriptors, index) ?: return null
        result += type
        index = next
      }
      return result
    }

    private fun parseDescriptor(s: String, start: Int): Pair<JvmType, Int>? {
      val c = s.getOrNull(start) ?: return null
      primitiveTypes.find { it.descriptor == c }?.let { return it to start + 1 }
      return when (c) {
        '[' -> parseDescriptor(s, start + 1)?.let { (element, next) -> JvmArrayType(element) to next }
        'L' -> {
          val end = s.indexOf(';', start)
          if (end <= start + 1) null
          else FullyQualifiedClassName.fromBinaryName(s.substring(start + 1, end))?.let { JvmObjectType(it) to end + 1 }
        }
        else -> null
      }
    }
  }
}

class JvmPrimitiveType internal constructor(
  val descriptor: Char,
  val javaName: String,
  val kotlinName: String,
  val boxedName: String
) : JvmType() {
  override fun toJvmType() = descriptor.toString()
  override fun toJniType() = if (this == VOID_TYPE) "void" else "j$javaName"
  override fun toShortJavaType() = javaName

  /** The `java.lang` class that boxes it. */
  val boxed get() = JvmObjectType(FullyQualifiedClassName.fromString("java.lang.$boxedName"), isNullable = true)
}

val BOOLEAN_TYPE = JvmPrimitiveType('Z', "boolean", "Boolean", "Boolean")
val BYTE_TYPE = JvmPrimitiveType('B', "byte", "Byte", "Byte")
val CHAR_TYPE = JvmPrimitiveType('C', "char", "Char", "Character")
val SHORT_TYPE = JvmPrimitiveType('S', "short", "Short", "Short")
val INT_TYPE = JvmPrimitiveType('I', "int", "Int", "Integer")
val LONG_TYPE = JvmPrimitiveType('J', "long", "Long", "Long")
val FLOAT_TYPE = JvmPrimitiveType('F', "float", "Float", "Float")
val DOUBLE_TYPE = JvmPrimitiveType('D', "double", "Double", "Double")
val VOID_TYPE = JvmPrimitiveType('V', "void", "Unit", "Void")

private val primitiveTypes = listOf(BOOLEAN_TYPE, BYTE_TYPE, CHAR_TYPE, SHORT_TYPE, INT_TYPE, LONG_TYPE, FLOAT_TYPE, DOUBLE_TYPE, VOID_TYPE)
/** The classes of package kotlin that are java.lang classes on the JVM. */
private val javaLangTypes = setOf(
  "Any", "Nothing", "String", "CharSequence", "Number", "Comparable", "Enum", "Throwable", "Exception", "Error",
  "RuntimeException", "IllegalArgumentException", "IllegalStateException")
/** Kotlin's collection interfaces, read-only and `Mutable…`, and the JVM classes they are. */
private val collectionTypes = (listOf("Iterable" to "java/lang/Iterable", "Map.Entry" to "java/util/Map\$Entry") +
  listOf("Collection", "List", "Set", "Map", "Iterator", "ListIterator").map { it to "java/util/$it" })
  .flatMap { (kotlin, java) ->
    val name = FullyQualifiedClassName.fromBinaryName(java)!!
    listOf("kotlin.collections.$kotlin" to name, "kotlin.collections.Mutable${kotlin.replace(".", ".Mutable")}" to name)
  }.toMap()
private val unsignedTypes = mapOf("UInt" to INT_TYPE, "ULong" to LONG_TYPE, "UShort" to SHORT_TYPE, "UByte" to BYTE_TYPE)

/** A class type; [isNullable] is true for a Kotlin nullable type. */
class JvmObjectType(val name: FullyQualifiedClassName, val isThrowable: Boolean = false, val isNullable: Boolean = false) : JvmType() {
  override fun toJvmType() = "L${name.binaryName};"

  override fun toJniType() = when {
    name.java == "java.lang.String" -> "jstring"
    name.java == "java.lang.Class" -> "jclass"
    isThrowable -> "jthrowable"
    else -> "jobject"
  }

  override fun toShortJavaType() = name.shortName
}

class JvmArrayType(val type: JvmType) : JvmType() {
  override fun toJvmType() = "[" + type.toJvmType()
  override fun toJniType() = if (type is JvmPrimitiveType) "j${type.javaName}Array" else "jobjectArray"
  override fun toShortJavaType() = type.toShortJavaType() + "[]"
}

fun JvmType.toTypeInfo() = SimpleTypeInfo(this)

fun JvmType.toClassTypeInfo() = ClassTypeInfo(this)

/** What is known of the JVM value of a C/C++ expression. */
sealed class JvmTypeInfo

/** A value of [type]. */
data class SimpleTypeInfo(val type: JvmType?) : JvmTypeInfo()

/** A class handle (jclass) of [classType]. */
data class ClassTypeInfo(val classType: JvmType) : JvmTypeInfo()

/** A value that is not a JVM value. */
object IllegalTypeInfo : JvmTypeInfo()

val intTypeInfo = INT_TYPE.toTypeInfo()
val booleanArrayTypeInfo = JvmArrayType(BOOLEAN_TYPE).toTypeInfo()
val byteArrayTypeInfo = JvmArrayType(BYTE_TYPE).toTypeInfo()
val charArrayTypeInfo = JvmArrayType(CHAR_TYPE).toTypeInfo()
val shortArrayTypeInfo = JvmArrayType(SHORT_TYPE).toTypeInfo()
val intArrayTypeInfo = JvmArrayType(INT_TYPE).toTypeInfo()
val longArrayTypeInfo = JvmArrayType(LONG_TYPE).toTypeInfo()
val floatArrayTypeInfo = JvmArrayType(FLOAT_TYPE).toTypeInfo()
val doubleArrayTypeInfo = JvmArrayType(DOUBLE_TYPE).toTypeInfo()

/**
 * A class name split into its packages and its classes, outermost first: `a.b.Outer.Inner` is
 * packages `[a, b]` and classes `[Outer, Inner]`.
 */
data class FullyQualifiedClassName(val packages: List<String>, val classes: List<String>) {
  /** The name Java source uses, `a.b.Outer.Inner`. */
  val java: String get() = (packages + classes).joinToString(".")

  val shortName: String get() = classes.last()

  /** The binary name of descriptors and JNI names, `a/b/Outer$Inner`. */
  val binaryName: String get() = (packages + classes.joinToString("$")).joinToString("/")

  override fun toString() = java

  companion object {
    /** Null for a local or anonymous class. */
    @JvmStatic
    fun fromJavaClass(psiClass: PsiClass): FullyQualifiedClassName? {
      psiClass.qualifiedName ?: return null
      val classes = generateSequence(psiClass) { it.containingClass }.map { it.name }.toList().asReversed()
      val packageName = (psiClass.containingFile as? PsiJavaFile)?.packageName ?: ""
      return FullyQualifiedClassName(packageName.split('.').filter { it.isNotEmpty() }, classes)
    }

    /** `a.b.C`: the last segment is the class. */
    @JvmStatic
    fun fromString(name: String) = name.split('.').let { FullyQualifiedClassName(it.dropLast(1), listOf(it.last())) }

    /** `a/b/Outer$Inner`; null when a part is empty. */
    @JvmStatic
    fun fromBinaryName(name: String): FullyQualifiedClassName? {
      val parts = name.split('/')
      val classes = parts.last().split('$')
      return FullyQualifiedClassName(parts.dropLast(1), classes).takeIf { (parts + classes).none { it.isEmpty() } }
    }
  }
}
