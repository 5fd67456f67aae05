// Stand-in for the C/C++ engine's types: void, integer and real types, pointers and structs.
package com.jetbrains.cidr.lang.types

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.symbols.OCSymbol

abstract class OCType

class OCVoidType : OCType()

abstract class OCNumericType : OCType()

/** A C integer type by its name; sizes are those of the 64-bit Android ABIs. */
class OCIntType(val name: String, val isSigned: Boolean = true) : OCNumericType() {
  fun getSizeInBytes(file: PsiFile?, context: Any?, project: Project?): Int = when (name) {
    "char", "bool" -> 1
    "short" -> 2
    "int" -> 4
    else -> 8
  }
}

enum class CTypeId { FLOAT, DOUBLE }

class OCRealType(val cTypeId: CTypeId) : OCNumericType()

class OCPointerType(val refType: OCType) : OCType()

class OCStructType(val symbol: OCSymbol, val typedefName: String? = null) : OCType()
