// Stand-in for the IDE platform's word index: each file maps to the identifiers in its text.
package com.intellij.psi.impl.cache.impl.id

import com.intellij.util.indexing.DataIndexer
import com.intellij.util.indexing.FileBasedIndexExtension
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.ID

data class IdIndexEntry(val word: String, val caseSensitive: Boolean)

class IdIndex : FileBasedIndexExtension<IdIndexEntry, Int>() {
  override fun getName() = NAME

  override fun getIndexer() = DataIndexer<IdIndexEntry, Int, FileContent> { content ->
    Regex("[A-Za-z_][A-Za-z0-9_]*").findAll(content.psiFile.text).map { IdIndexEntry(it.value, true) }.associateWith { 1 }
  }

  companion object {
    @JvmField
    val NAME: ID<IdIndexEntry, Int> = ID.create("IdIndex")
  }
}
