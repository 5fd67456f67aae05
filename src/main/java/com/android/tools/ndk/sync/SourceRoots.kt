package com.android.tools.ndk.sync

import java.nio.file.Path

/**
 * The fewest roots covering these dirs: a dir inside another goes, and dirs merge into their deepest
 * common ancestor unless that ancestor is, or contains, one of [nonContainingDirectories].
 */
fun List<Path>.mergeSourceRoots(nonContainingDirectories: List<Path>): List<Path> {
  val barriers = nonContainingDirectories.map { it.toAbsolutePath().normalize() }
  var roots = map { it.toAbsolutePath().normalize() }.distinct()
  while (true) {
    roots = roots.filter { root -> roots.none { it != root && root.startsWith(it) } }
    val ancestor = roots.flatMap { a -> roots.filter { it != a }.mapNotNull { a.commonAncestor(it) } }
      .filter { c -> barriers.none { it.startsWith(c) } }
      .maxByOrNull { it.nameCount } ?: return roots
    roots = roots + listOf(ancestor)
  }
}

private fun Path.commonAncestor(other: Path): Path? {
  var path: Path? = this
  while (path != null && !other.startsWith(path)) path = path.parent
  return path
}
