// Stand-in for the IDE platform's virtual file system: local files addressed by path.
package com.intellij.openapi.vfs

import java.io.File
import java.nio.file.Path

class VirtualFile internal constructor(val path: String) {
  val name: String get() = path.substringAfterLast('/')
  val url: String get() = VfsUtil.pathToUrl(path)
  val isDirectory: Boolean get() = File(path).isDirectory
  val parent: VirtualFile? get() = File(path).parentFile?.let { VfsUtil.findFileByIoFile(it, false) }

  override fun equals(other: Any?) = other is VirtualFile && other.path == path
  override fun hashCode() = path.hashCode()
  override fun toString() = path
}

object VfsUtil {
  /** The file of an existing path; null when nothing is there. */
  @JvmStatic
  fun findFileByIoFile(file: File, refreshIfNeeded: Boolean): VirtualFile? =
    file.absoluteFile.normalize().takeIf { it.exists() }?.let { VirtualFile(it.path) }

  @JvmStatic
  fun isAncestor(ancestor: File, file: File, strict: Boolean): Boolean {
    val a = ancestor.absoluteFile.normalize().toPath()
    val f = file.absoluteFile.normalize().toPath()
    return f.startsWith(a) && !(strict && a == f)
  }

  @JvmStatic
  fun fileToUrl(file: File): String = pathToUrl(file.absoluteFile.normalize().path)

  internal fun pathToUrl(path: String) = "file://$path"
}

class VirtualFileManager private constructor() {
  fun findFileByNioPath(path: Path): VirtualFile? = VfsUtil.findFileByIoFile(path.toFile(), false)

  fun findFileByUrl(url: String): VirtualFile? =
    VfsUtil.findFileByIoFile(File(url.removePrefix("file://")), false)

  companion object {
    private val instance = VirtualFileManager()

    @JvmStatic
    fun getInstance() = instance
  }
}
