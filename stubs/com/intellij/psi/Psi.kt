// Stand-in for the IDE platform's PSI: a tree of elements built by hand (see the builders beside each language's stand-in), the Java PSI, and the project's file registry.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile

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
