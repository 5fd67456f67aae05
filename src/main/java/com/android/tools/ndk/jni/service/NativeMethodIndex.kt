/*
 * Indexes Java and Kotlin files by the native methods they declare, so that a class and method
 * name can be looked up without parsing every file. The indexer takes the file's PSI, collects
 * Java methods marked native or Kotlin functions that are external and not internal, and turns
 * each into a key of class and name with no value. A method whose class has no name is skipped.
 * Overloads share one key.
 */
package com.android.tools.ndk.jni.service

import com.android.tools.ndk.jni.model.FullyQualifiedClassName
import com.android.tools.ndk.jni.utils.containingJvmClass
import com.android.tools.ndk.jni.utils.findAllNativeFunctions
import com.android.tools.ndk.jni.utils.findAllNativeMethods
import com.android.tools.ndk.jni.utils.jvmName
import com.intellij.psi.PsiJavaFile
import com.intellij.util.indexing.DataIndexer
import com.intellij.util.indexing.FileBasedIndexExtension
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.ID
import org.jetbrains.kotlin.psi.KtFile

/** A native method by class and name, whatever its parameters. */
data class SimpleNativeMethodId(val className: FullyQualifiedClassName, val methodName: String)

/**
 * Lookups must use this same id; getName returns it so the extension is registered under it.
 */
val GLOBAL_NATIVE_METHOD_INDEX_ID: ID<SimpleNativeMethodId, Void?> = ID.create("com.android.tools.ndk.jni.NativeMethodIndex")

/** Maps each Java or Kotlin file to the ids of the native methods it declares. */
class NativeMethodIndex : FileBasedIndexExtension<SimpleNativeMethodId, Void?>() {
  override fun getName() = GLOBAL_NATIVE_METHOD_INDEX_ID

  /**
   * associateWith builds a map, so overloads with the same class and name collapse into a single
   * key.
   */
  override fun getIndexer() = DataIndexer<SimpleNativeMethodId, Void?, FileContent> { content ->
    when (val file = content.psiFile) {
      is PsiJavaFile -> file.findAllNativeMethods().mapNotNull { method ->
        method.containingClass?.let { FullyQualifiedClassName.fromJavaClass(it) }?.let { SimpleNativeMethodId(it, method.name) }
      }
      is KtFile -> file.findAllNativeFunctions().mapNotNull { function ->
        SimpleNativeMethodId(function.containingJvmClass ?: return@mapNotNull null, function.jvmName ?: return@mapNotNull null)
      }
      else -> emptyList()
    }.associateWith { null }
  }
}
