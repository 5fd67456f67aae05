// Stand-in for the IDE platform's file-based indexes: runs the registered indexers over the project's files when asked.
package com.intellij.util.indexing

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.cache.impl.id.IdIndex
import com.intellij.psi.search.GlobalSearchScope

class ID<K, V> private constructor(val name: String) {
  override fun toString() = name

  companion object {
    private val ids = HashMap<String, ID<*, *>>()

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <K, V> create(name: String): ID<K, V> = synchronized(ids) { ids.getOrPut(name) { ID<K, V>(name) } as ID<K, V> }
  }
}

class FileContent(val psiFile: PsiFile)

fun interface DataIndexer<K, V, I> {
  fun map(inputData: I): Map<K, V>
}

abstract class FileBasedIndexExtension<K, V> {
  abstract fun getName(): ID<K, V>
  abstract fun getIndexer(): DataIndexer<K, V, FileContent>
}

class FileBasedIndex private constructor() {
  private val extensions = HashMap<ID<*, *>, FileBasedIndexExtension<*, *>>()

  /** Host side: what plugin.xml registers as a fileBasedIndex. */
  fun registerExtension(extension: FileBasedIndexExtension<*, *>) {
    extensions[extension.getName()] = extension
  }

  /**
   * Every query reruns the indexer over the files of the scope, whereas the platform answers from
   * index data it has stored.
   */
  fun <K> getAllKeys(indexId: ID<K, *>, project: Project): Collection<K> =
    GlobalSearchScope.allScope(project).files.flatMap { index(indexId, it).keys }.distinct()

  fun <K, V> getContainingFiles(indexId: ID<K, V>, dataKey: K, filter: GlobalSearchScope): Collection<VirtualFile> =
    filter.files.filter { dataKey in index(indexId, it) }.map { it.virtualFile }

  @Suppress("UNCHECKED_CAST")
  private fun <K> index(indexId: ID<K, *>, file: PsiFile): Map<K, *> =
    (extensions[indexId] as FileBasedIndexExtension<K, *>? ?: error("No index $indexId")).getIndexer().map(FileContent(file))

  companion object {
    // Only the word index is registered here.
    private val instance = FileBasedIndex().apply { registerExtension(IdIndex()) }

    @JvmStatic
    fun getInstance() = instance
  }
}
