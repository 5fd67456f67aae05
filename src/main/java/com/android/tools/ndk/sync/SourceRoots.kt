package com.android.tools.ndk.sync

import java.nio.file.Path

/**
 * The fewest roots covering these dirs: the dirs and the deepest common ancestor of each pair of them, unless that
 * ancestor is, or contains, one of [nonContainingDirectories]; of these, a root inside another goes.
 */
fun List<Path>.mergeSourceRoots(nonContainingDirectories: List<Path>): List<Path> {
  val barriers = nonContainingDirectories.map { it.toAbsolutePath().normalize() }
  val dirs = map { it.toAbsolutePath().normalize() }.distinct()
  val ancestors = dirs.flatMapIndexed { i, a -> dirs.subList(i + 1, dirs.size).mapNotNull { a.commonAncestor(it) } }.toSet()
    .filter { c -> barriers.none { it.startsWith(c) } }
  val roots = (dirs + ancestors).toSet()
  return roots.filter { root -> generateSequence(root.parent) { it.parent }.none { it in roots } }
}

private fun Path.commonAncestor(other: Path): Path? {
  var path: Path? = this
  while (path != null && !other.startsWith(path)) path = path.parent
  return path
}
