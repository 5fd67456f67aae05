// Stand-in for the C/C++ engine's PSI, built by hand: files, declarations, expressions, and the builders that make them.
package com.jetbrains.cidr.lang.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.LeafPsiElement
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceBase
import com.jetbrains.cidr.lang.symbols.OCSymbol
import com.jetbrains.cidr.lang.symbols.OCSymbolKind
import com.jetbrains.cidr.lang.types.OCIntType
import com.jetbrains.cidr.lang.types.OCPointerType
import com.jetbrains.cidr.lang.types.OCStructType
import com.jetbrains.cidr.lang.types.OCType
import com.jetbrains.cidr.lang.types.OCVoidType
import com.jetbrains.cidr.lang.workspace.OCLanguageKindCalculator

abstract class OCElement : PsiElement() {
  val containingOCFile: OCFile get() = containingFile as OCFile

  /** The symbol this element declares, if any. */
  open val symbol: OCSymbol? get() = null
}

class OCFile(project: Project, virtualFile: VirtualFile) : com.intellij.psi.PsiFile(project, virtualFile) {
  val isCpp: Boolean get() = OCLanguageKindCalculator.calculateLanguageKindFast(this).isCpp

  /** The #include lines of the current text. */
  fun findIncludeDirectives(): List<OCIncludeDirective> =
    Regex("#include\\s*[<\"]([^>\"]+)[>\"]").findAll(text).map { match ->
      OCIncludeDirective(match.groupValues[1]).also { it.text = match.value; it.textOffset = match.range.first; it.parent = this }
    }.toList()

  fun struct(name: String) = add(OCStruct(name))
}

class OCIncludeDirective(val referenceText: String) : OCElement()

/** A struct; its members are function declarations (methods, or function pointer fields when they have no body). */
class OCStruct(val name: String) : OCElement() {
  override val symbol get() = OCSymbol(name, OCSymbolKind.STRUCT, this)
}

class OCFunctionDeclaration(val name: String, val returnType: OCType, isDefinition: Boolean) : OCElement() {
  val nameIdentifier: PsiElement = add(LeafPsiElement(name))
  val parameterList = add(OCParameterList())
  val body: PsiElement? = if (isDefinition) add(LeafPsiElement("{}")) else null

  override val symbol
    get() = OCSymbol(name, when {
      // Bodyless members of a struct count as fields, so a C++ member function declared in the
      // struct and defined outside it is a STRUCT_FIELD here, though the language makes it a
      // method.
      body != null -> OCSymbolKind.FUNCTION_DECLARATION
      parent is OCStruct -> OCSymbolKind.STRUCT_FIELD
      else -> OCSymbolKind.FUNCTION_PREDECLARATION
    }, nameIdentifier)

  fun param(name: String) = parameterList.parameterDeclarations.first { it.name == name }

  /** Builder: a local variable in the body. */
  fun local(name: String, type: OCType, initializer: OCExpression? = null) = body!!.add(OCDeclarator(name, type, initializer))

  /** Builder: an expression statement in the body. */
  fun <T : OCExpression> statement(expression: T) = body!!.add(expression)
}

class OCParameterList : OCElement() {
  val parameterDeclarations: List<OCParameterDeclaration> get() = children.filterIsInstance<OCParameterDeclaration>()
}

class OCParameterDeclaration(val name: String, val type: OCType) : OCElement()

class OCDeclarator(val name: String, val type: OCType, val initializer: OCExpression?, kind: OCSymbolKind = OCSymbolKind.VARIABLE) : OCElement() {
  private val nameIdentifier = add(LeafPsiElement(name))
  override val symbol = OCSymbol(name, kind, nameIdentifier)
  val resolvedType: OCType get() = type

  init {
    initializer?.let(::add)
  }
}

abstract class OCExpression : OCElement() {
  abstract val resolvedType: OCType
}

class OCReferenceExpression(name: String, private val target: PsiElement) : OCExpression() {
  init {
    text = name
  }

  override val reference: PsiReference get() = PsiReferenceBase(this) { target }
  /**
   * A reference to a function is typed void here; the engine types it by the function's signature.
   */
  override val resolvedType: OCType
    get() = when (target) {
      is OCDeclarator -> target.type
      is OCParameterDeclaration -> target.type
      else -> OCVoidType()
    }
}

class OCElementType(val name: String)

/** `qualifier->member` or `qualifier.member`; the member resolves in the struct that the qualifier's type names. */
class OCQualifiedExpression(val qualifier: OCExpression, token: String, member: String) : OCExpression() {
  val qualifyingTokenKind = OCElementType(token)
  val identifyingElement: PsiElement?

  init {
    add(qualifier)
    identifyingElement = add(LeafPsiElement(member))
    text = qualifier.text + token + member
  }

  /**
   * Always void here, so a member access has no usable type; the engine gives the member's
   * declared type.
   */
  override val resolvedType: OCType get() = OCVoidType()
  override val reference: PsiReference
    get() = PsiReferenceBase(this) {
      // Pointers are unwrapped to any depth whatever the token, so p.f on a pointer or s->f on a
      // struct value both resolve, which C rejects.
      val structName = generateSequence(qualifier.resolvedType) { (it as? OCPointerType)?.refType }
        .filterIsInstance<OCStructType>().firstOrNull()?.symbol?.name
      // The struct is matched by its name alone, the first of that name among all C/C++ files of
      // the project.
      PsiManager.getInstance(project).allFiles.filterIsInstance<OCFile>().asSequence()
        .flatMap { it.walk() }.filterIsInstance<OCStruct>().filter { it.name == structName }
        .flatMap { it.children }.filterIsInstance<OCFunctionDeclaration>().find { it.name == identifyingElement?.text }
    }
}

class OCCallExpression(callee: OCExpression, override val resolvedType: OCType, val arguments: List<OCExpression>) : OCExpression() {
  init {
    add(callee)
    arguments.forEach(::add)
    text = callee.text + arguments.joinToString(", ", "(", ")") { it.text }
  }
}

class OCLiteralExpression(literal: String) : OCExpression() {
  init {
    text = literal
  }

  /**
   * Any literal not starting with a quote is typed int, including floating literals, which C types
   * as double.
   */
  override val resolvedType: OCType
    get() = if (text.startsWith("\"")) OCPointerType(OCIntType("char")) else OCIntType("int")
}

/** `*operand`. */
class OCUnaryExpression(val operand: OCExpression) : OCExpression() {
  init {
    add(operand)
    text = "(*${operand.text})"
  }

  override val resolvedType: OCType get() = (operand.resolvedType as? OCPointerType)?.refType ?: OCVoidType()
}

class OCCastExpression(typeText: String, override val resolvedType: OCType, val operand: OCExpression) : OCExpression() {
  init {
    add(operand)
    text = "($typeText) ${operand.text}"
  }
}

class OCAssignmentExpression(val receiverExpression: OCExpression, val sourceExpression: OCExpression) : OCExpression() {
  init {
    add(receiverExpression)
    add(sourceExpression)
    text = "${receiverExpression.text} = ${sourceExpression.text}"
  }

  override val resolvedType: OCType get() = receiverExpression.resolvedType
}

class OCCompoundInitializer(items: List<OCExpression>) : OCExpression() {
  init {
    items.forEach(::add)
    text = items.joinToString(", ", "{", "}") { it.text }
  }

  val initializers: List<OCExpression> get() = children.filterIsInstance<OCExpression>()
  val initializerExpressions: List<OCExpression> get() = initializers
  override val resolvedType: OCType get() = OCVoidType()
}

// Builders of the host's hand-made PSI.

/** A function of a file or a struct; [parameters] are name to type. */
fun PsiElement.function(name: String, returnType: OCType, vararg parameters: Pair<String, OCType>, isDefinition: Boolean = true) =
  add(OCFunctionDeclaration(name, returnType, isDefinition)).also { function ->
    parameters.forEach { (n, t) -> function.parameterList.add(OCParameterDeclaration(n, t)) }
  }

fun OCFile.declarator(name: String, type: OCType, initializer: OCExpression? = null, kind: OCSymbolKind = OCSymbolKind.VARIABLE) =
  add(OCDeclarator(name, type, initializer, kind))

fun ref(target: OCDeclarator) = OCReferenceExpression(target.name, target)
fun ref(target: OCParameterDeclaration) = OCReferenceExpression(target.name, target)
fun ref(target: OCFunctionDeclaration) = OCReferenceExpression(target.name, target)
fun member(qualifier: OCExpression, token: String, name: String) = OCQualifiedExpression(qualifier, token, name)
fun call(callee: OCExpression, type: OCType, vararg arguments: OCExpression) = OCCallExpression(callee, type, arguments.toList())
fun literal(text: String) = OCLiteralExpression(text)
fun deref(operand: OCExpression) = OCUnaryExpression(operand)
fun cast(typeText: String, type: OCType, operand: OCExpression) = OCCastExpression(typeText, type, operand)
fun assign(receiver: OCExpression, source: OCExpression) = OCAssignmentExpression(receiver, source)
fun initializer(vararg items: OCExpression) = OCCompoundInitializer(items.toList())
