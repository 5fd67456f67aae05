// Stand-in for the IDE platform's PSI: a tree of elements built by hand (see the builders beside each language's stand-in), the Java PSI, and the project's file registry.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.lang.jvm.JvmMethod
import com.intellij.lang.jvm.JvmModifier
import com.intellij.lang.jvm.JvmModifiersOwner
import com.intellij.psi.search.GlobalSearchScope

abstract class PsiElement : UserDataHolderBase() {
  var parent: PsiElement? = null
  val children: MutableList<PsiElement> = mutableListOf()
  val firstChild: PsiElement? get() = children.firstOrNull()

  /** The element's source text, as the builder gave it. */
  open var text: String = ""

  /** Offset of the element in its file, as the builder gave it. */
  var textOffset: Int = 0
  val textRange: TextRange get() = TextRange(textOffset, textOffset + text.length)

  open val containingFile: PsiFile get() = parent!!.containingFile
  open val project: Project get() = containingFile.project
  open val isValid: Boolean get() = parent?.isValid ?: false
  open val reference: PsiReference? get() = null

  /** Builder helper: adopts [child] as the last child and returns it. */
  fun <T : PsiElement> add(child: T): T = child.also { it.parent = this; children += it }

  /** This element and all its descendants, depth first. */
  fun walk(): Sequence<PsiElement> = sequenceOf(this) + children.asSequence().flatMap { it.walk() }

  override fun toString() = "${javaClass.simpleName}($text)"
}

/** A leaf token such as an identifier or a keyword. */
class LeafPsiElement(text: String) : PsiElement() {
  init {
    this.text = text
  }
}

interface PsiReference {
  val element: PsiElement
  fun resolve(): PsiElement?
}

/** A reference of [element] to a fixed [target], as the builder resolved it. */
class PsiReferenceBase(override val element: PsiElement, private val target: () -> PsiElement?) : PsiReference {
  override fun resolve() = target()
}

abstract class PsiFile(override val project: Project, val virtualFile: VirtualFile) : PsiElement() {
  val name: String get() = virtualFile.name
  var modificationStamp = 0L
    private set
  override val containingFile: PsiFile get() = this
  override val isValid: Boolean get() = PsiManager.getInstance(project).findFile(virtualFile) === this

  override var text: String = virtualFile.let { java.io.File(it.path).readText() }
    set(value) {
      field = value
      modificationStamp++
    }

  /** Replaces the text from [start] to [end]; elements that follow keep their place, as a document's markers do. */
  fun replaceText(start: Int, end: Int, newText: String) {
    val delta = newText.length - (end - start)
    walk().filter { it !== this && it.textOffset >= end }.forEach { it.textOffset += delta }
    text = text.replaceRange(start, end, newText)
  }
}

/** The PSI of the project's files, as the host was given it. */
class PsiManager private constructor(private val project: Project) {
  private val files = LinkedHashMap<VirtualFile, PsiFile>()

  val allFiles: List<PsiFile> get() = files.values.toList()

  fun findFile(file: VirtualFile): PsiFile? = files[file]

  /** Host side: hands the PSI of a file to the platform. */
  fun addFile(file: PsiFile) {
    files[file.virtualFile] = file
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiManager = project.getService(PsiManager::class.java)
  }
}

// Java PSI. Builders: PsiJavaFile.klass, PsiClass.klass / method / field; type texts such as
// "int", "String", "long[]" or "com.example.Foo" (a short name is a class of the same file, else java.lang).

abstract class PsiType {
  abstract val canonicalText: String
  open val presentableText: String get() = canonicalText.substringAfterLast('.')
}

class PsiPrimitiveType(override val canonicalText: String) : PsiType()

class PsiArrayType(val componentType: PsiType) : PsiType() {
  override val canonicalText get() = componentType.canonicalText + "[]"
  override val presentableText get() = componentType.presentableText + "[]"
}

class PsiClassType(override val canonicalText: String, private val context: PsiElement) : PsiType() {
  fun resolve(): PsiClass? = JavaPsiFacade.getInstance(context.project).findClass(canonicalText, GlobalSearchScope.allScope(context.project))
}

class PsiJavaFile(project: Project, virtualFile: VirtualFile, val packageName: String) : PsiFile(project, virtualFile) {
  val classes: List<PsiClass> get() = children.filterIsInstance<PsiClass>()

  fun klass(name: String, superClassName: String? = null) = add(PsiClass(name, superClassName))
}

class PsiClass(val name: String, val superClassName: String?) : PsiElement() {
  val nameIdentifier: PsiElement? = add(LeafPsiElement(name))
  val containingClass: PsiClass? get() = parent as? PsiClass
  val qualifiedName: String
    get() = containingClass?.let { "${it.qualifiedName}.$name" }
      ?: (containingFile as PsiJavaFile).packageName.let { if (it.isEmpty()) name else "$it.$name" }
  val innerClasses: List<PsiClass> get() = children.filterIsInstance<PsiClass>()
  val methods: List<PsiMethod> get() = children.filterIsInstance<PsiMethod>()
  val fields: List<PsiField> get() = children.filterIsInstance<PsiField>()
  val constructors: List<PsiMethod> get() = methods.filter { it.isConstructor }
  val superClass: PsiClass?
    get() = superClassName?.let { JavaPsiFacade.getInstance(project).findClass(it, GlobalSearchScope.allScope(project)) }
  val allMethods: List<PsiMethod> get() = methods + (superClass?.allMethods ?: emptyList())

  fun findMethodsByName(name: String, checkBases: Boolean) =
    (if (checkBases) allMethods else methods).filter { it.name == name }

  fun findFieldByName(name: String, checkBases: Boolean): PsiField? =
    fields.find { it.name == name } ?: if (checkBases) superClass?.findFieldByName(name, true) else null

  fun klass(name: String, superClassName: String? = null) = add(PsiClass(name, superClassName))

  /** A method; a null [returnType] makes a constructor. [parameters] are name to type text. */
  fun method(name: String, returnType: String?, parameters: List<Pair<String, String>> = emptyList(), vararg modifiers: JvmModifier) =
    add(PsiMethod(name, returnType?.let(::javaType), modifiers.toSet())).also { method ->
      parameters.forEach { (n, t) -> method.parameterList.add(PsiParameter(n, javaType(t))) }
    }

  fun field(name: String, type: String, vararg modifiers: JvmModifier) = add(PsiField(name, javaType(type), modifiers.toSet()))

  private fun javaType(text: String): PsiType = when {
    text.endsWith("[]") -> PsiArrayType(javaType(text.removeSuffix("[]")))
    text in setOf("boolean", "byte", "char", "short", "int", "long", "float", "double", "void") -> PsiPrimitiveType(text)
    '.' in text -> PsiClassType(text, this)
    else -> PsiClassType(
      containingFile.walk().filterIsInstance<PsiClass>().find { it.name == text }?.qualifiedName ?: "java.lang.$text", this)
  }
}

class PsiMethod(val name: String, val returnType: PsiType?, private val modifiers: Set<JvmModifier>) : PsiElement(), JvmMethod {
  val nameIdentifier: PsiElement? = add(LeafPsiElement(name))
  val parameterList = add(PsiParameterList())
  val containingClass: PsiClass? get() = parent as? PsiClass
  val isConstructor: Boolean get() = returnType == null

  override fun hasModifier(modifier: JvmModifier) = modifier in modifiers
}

class PsiParameterList : PsiElement() {
  val parameters: List<PsiParameter> get() = children.filterIsInstance<PsiParameter>()
}

class PsiParameter(val name: String, val type: PsiType) : PsiElement()

class PsiField(val name: String, val type: PsiType, private val modifiers: Set<JvmModifier>) : PsiElement(), JvmModifiersOwner {
  val containingClass: PsiClass? get() = parent as? PsiClass

  override fun hasModifier(modifier: JvmModifier) = modifier in modifiers
}

class JavaPsiFacade private constructor(private val project: Project) {
  fun findClass(qualifiedName: String, scope: GlobalSearchScope): PsiClass? =
    PsiManager.getInstance(project).allFiles.asSequence()
      .filter { it is PsiJavaFile && scope.contains(it.virtualFile) }
      .flatMap { it.walk() }
      .filterIsInstance<PsiClass>()
      .find { it.qualifiedName == qualifiedName }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): JavaPsiFacade = project.getService(JavaPsiFacade::class.java)
  }
}
