// Stand-in for the IDE platform's module roots: content entries with their source and exclude folders.
package com.intellij.openapi.roots

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import org.jetbrains.jps.model.module.JpsModuleSourceRootType

class ProjectModelExternalSource(id: String)

data class SourceFolder(val url: String, val rootType: JpsModuleSourceRootType<*>) {
  val file: VirtualFile? get() = VirtualFileManager.getInstance().findFileByUrl(url)
}

data class ExcludeFolder(val url: String) {
  val file: VirtualFile? get() = VirtualFileManager.getInstance().findFileByUrl(url)
}

class ContentEntry(val url: String) {
  private val sources = mutableListOf<SourceFolder>()
  private val excludes = mutableListOf<ExcludeFolder>()

  val file: VirtualFile? get() = VirtualFileManager.getInstance().findFileByUrl(url)
  val sourceFolders: List<SourceFolder> get() = sources.toList()
  val excludeFolders: List<ExcludeFolder> get() = excludes.toList()

  fun getSourceFolders(rootType: JpsModuleSourceRootType<*>) = sources.filter { it.rootType == rootType }

  /**
   * The source argument is dropped in this stub; the platform records it on the folder as the
   * external system that owns it.
   */
  fun addSourceFolder(url: String, rootType: JpsModuleSourceRootType<*>, source: ProjectModelExternalSource?) =
    SourceFolder(url, rootType).also { sources += it }

  fun removeSourceFolder(folder: SourceFolder) {
    sources -= folder
  }

  fun addExcludeFolder(url: String) = ExcludeFolder(url).also { if (it !in excludes) excludes += it }

  internal fun copy() = ContentEntry(url).also { it.sources += sources; it.excludes += excludes }
}

/** A module's roots being edited; the models provider applies them on commit. */
class ModifiableRootModel(committed: List<ContentEntry>) {
  private val entries = committed.map { it.copy() }.toMutableList()

  val contentEntries: List<ContentEntry> get() = entries.toList()

  /**
   * The source is ignored here too.
   */
  fun addContentEntry(file: VirtualFile, source: ProjectModelExternalSource?) = ContentEntry(file.url).also { entries += it }

  fun removeContentEntry(entry: ContentEntry) {
    entries -= entry
  }
}
