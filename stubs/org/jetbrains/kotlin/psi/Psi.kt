// Stand-in for the Kotlin plug-in's PSI, with builders that hand-build the PSI of a .kt file on disk.
package org.jetbrains.kotlin.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.LeafPsiElement
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import org.jetbrains.kotlin.lexer.KtModifierKeywordToken
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.psi.psiUtil.containingClassOrObject
import org.jetbrains.kotlin.types.KotlinType
import org.jetbrains.kotlin.types.SimpleType
import org.jetbrains.kotlin.types.TypeProjection

interface KtDeclarationContainer { val declarations: List<KtDeclaration> }
interface KtAnnotated { val annotationEntries: List<KtAnnotationEntry> }

/**
 * The package comes from packageName, not from a package directive in the file's text as the real
 * KtFile reads it.
 */
class KtFile(project: Project, file: VirtualFile, packageName: String = "") :
  PsiFile(project, file), KtDeclarationContainer {
  val packageFqName = FqName(packageName)
  override val declarations get() = children.filterIsInstance<KtDeclaration>()
}

abstract class KtElement : PsiElement() {
  val containingKtFile get() = containingFile as KtFile
}

abstract class KtExpression : KtElement()

abstract class KtDeclaration : KtElement(), KtAnnotated {
  abstract val name: String?
  val modifierList get() = children.filterIsInstance<KtModifierList>().firstOrNull()
  override val annotationEntries get() = modifierList?.annotationEntries.orEmpty()
}

class KtModifierList(private val modifiers: Set<String>) : KtElement() {
  val annotationEntries get() = children.filterIsInstance<KtAnnotationEntry>()
  fun hasModifier(token: KtModifierKeywordToken) = token.value in modifiers
}

class KtAnnotationEntry : KtElement() {
  val shortName: Name? get() = Name(text.removePrefix("@").substringBefore('(').substringAfterLast('.'))
  val valueArguments get() = children.filterIsInstance<KtValueArgument>()
}

class KtValueArgument : KtElement() { val argumentExpression get() = firstChild as? KtExpression }
class KtStringTemplateExpression : KtExpression() { val entries get() = children.filterIsInstance<KtStringTemplateEntry>() }
class KtStringTemplateEntry : KtElement()
class KtParameter(val name: String, internal val type: String) : KtElement() {
  init { text = "$name: $type" }
}

abstract class KtFunction : KtDeclaration() {
  internal var receiverType: String? = null
  internal var returnType = "Unit"
  val valueParameters get() = children.filterIsInstance<KtParameter>()

  /** The declared receiver, parameter and return types. */
  internal fun signature() =
    Triple(receiverType?.let { parseType(it) }, valueParameters.map { it.name to parseType(it.type) }, parseType(returnType))
}

class KtNamedFunction(override val name: String) : KtFunction() {
  val nameIdentifier: PsiElement? get() = children.firstOrNull { it is LeafPsiElement }
}

abstract class KtConstructor<T : KtConstructor<T>> : KtFunction() {
  override val name get() = containingClassOrObject?.name
}

abstract class KtClassOrObject(override val name: String?) : KtDeclaration(), KtDeclarationContainer {
  override val declarations get() = children.filterIsInstance<KtDeclaration>()
}

class KtClass(name: String) : KtClassOrObject(name)
class KtObjectDeclaration(name: String, val isCompanion: Boolean) : KtClassOrObject(name)

private val BUILT_INS = ("Int Long Short Byte Char Boolean Float Double Unit Any String Throwable Exception Error " +
  "RuntimeException IllegalStateException IllegalArgumentException Array IntArray LongArray ShortArray ByteArray " +
  "CharArray BooleanArray FloatArray DoubleArray UInt ULong UShort UByte Nothing CharSequence Number").split(' ').toSet()
private val COLLECTIONS = "Iterable Collection List Set Map Iterator ListIterator".split(' ').flatMap { listOf(it, "Mutable$it") }.toSet()

/**
 * Type text: a name (short or dotted), optional <type, ...>, optional ?; short names are built-ins, collections or in the
 * file's package. A dotted name of classes that the file declares one inside the other is a nested class.
 */
private fun KtElement.parseType(text: String): KotlinType {
  // Types come from the declared text alone: a capitalized short name outside the two sets is
  // taken to be in the file's package, and no imports are read, unlike Kotlin's resolver; in
  // package a.b, "Foo" gives a.b.Foo and "File" gives a.b.File.
  val pkg = containingKtFile.packageFqName.asString()
  // Only names, dots and the characters <, >, comma and ? become tokens, so function types and
  // star projections are not understood here, unlike in Kotlin.
  val tokens = Regex("[\\w.]+|[<>,?]").findAll(text).map { it.value }.toList()
  var i = 0
  fun type(): KotlinType {
    val name = tokens[i++]
    val args = mutableListOf<TypeProjection>()
    if (tokens.getOrNull(i) == "<") { i++; do args += TypeProjection(type()) while (tokens[i++] == ",") }
    val nullable = tokens.getOrNull(i) == "?"
    if (nullable) i++
    val fq = if (name in BUILT_INS) "kotlin.$name" else if (name in COLLECTIONS) "kotlin.collections.$name"
      else if (pkg.isEmpty() || name[0].isLowerCase()) name else "$pkg.$name"
    val declared = name.split('.').runningFold(containingKtFile as KtDeclarationContainer?) { container, className ->
      container?.declarations?.filterIsInstance<KtClassOrObject>()?.find { it.name == className }
    }
    return SimpleType(FqName(fq), args, nullable, declared.drop(1).takeWhile { it != null }.count().coerceAtLeast(1))
  }
  return type()
}

// Builders. Modifiers are written as in source: "external", "@JvmStatic", "@JvmName(\"x\")".

/** Makes the PSI of a .kt file and registers it with the project's PsiManager. */
fun Project.addKtFile(file: VirtualFile, packageName: String = "") =
  KtFile(this, file, packageName).also { PsiManager.getInstance(this).addFile(it) }

fun KtDeclarationContainer.function(
  name: String, params: List<Pair<String, String>> = emptyList(), returns: String = "Unit", receiver: String? = null,
  modifiers: List<String> = emptyList(),
) = declare(KtNamedFunction(name), modifiers).apply {
  add(LeafPsiElement(name))
  parameters(params, returns)
  receiverType = receiver
}

fun KtDeclarationContainer.klass(name: String, modifiers: List<String> = emptyList()) = declare(KtClass(name), modifiers)

fun KtClassOrObject.companion(name: String = "Companion") = declare(KtObjectDeclaration(name, true), emptyList())

private fun KtFunction.parameters(params: List<Pair<String, String>>, returns: String) {
  for ((n, t) in params) add(KtParameter(n, t))
  returnType = returns
}

private fun <T : KtDeclaration> KtDeclarationContainer.declare(d: T, modifiers: List<String>): T {
  if (modifiers.isNotEmpty()) d.add(KtModifierList(modifiers.toSet())).apply {
    for (a in modifiers.filter { it.startsWith("@") }) {
      val entry = add(KtAnnotationEntry()).apply { text = a }
      if ('(' in a) entry.add(KtValueArgument()).add(KtStringTemplateExpression()).add(KtStringTemplateEntry()).text =
        a.substringAfter('(').removeSuffix(")").trim().removeSurrounding("\"")
    }
  }
  (this as PsiElement).add(d).text = d.name.orEmpty()
  return d
}
