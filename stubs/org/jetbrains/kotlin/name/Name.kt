// Stand-in for the Kotlin compiler's names: simple names, qualified names and class ids.
package org.jetbrains.kotlin.name

data class Name(private val name: String) {
  fun asString() = name
  override fun toString() = name
}

data class FqName(private val fqName: String) {
  fun asString() = fqName
  fun pathSegments() = fqName.split('.').map(::Name)
  override fun toString() = fqName
}

data class ClassId(private val packageFqName: FqName, val relativeClassName: FqName) {
  fun asFqNameString() = listOf(packageFqName, relativeClassName).map { it.asString() }.filter { it.isNotEmpty() }.joinToString(".")
}
