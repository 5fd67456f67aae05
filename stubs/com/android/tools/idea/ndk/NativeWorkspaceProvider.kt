// Stand-in for the Android plug-in's native-workspace extension point and the values it hands out.
package com.android.tools.idea.ndk

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.util.stream.Stream

data class ModuleVariantAbi(val moduleName: String, val variantName: String, val abiName: String)

enum class NativeLanguageKind { C, CPP }

data class NativeHeaderDir(val dir: File)

data class NativeCompilerSetting(
  val moduleVariantAbi: ModuleVariantAbi,
  val languageKind: NativeLanguageKind,
  val compilerExecutable: File,
  val workingDir: File,
  val settings: List<String>,
  val sourceFile: VirtualFile
)

interface NativeWorkspaceProvider {
  fun getAdditionalNativeFiles(module: Module): Set<VirtualFile>
  fun getNativeHeaderDirs(project: Project, moduleVariantAbi: ModuleVariantAbi): Set<NativeHeaderDir>
  fun getCompilerSettings(project: Project, filter: (ModuleVariantAbi) -> Boolean): Stream<NativeCompilerSetting>
  fun shouldShowInProjectView(module: Module, file: File): Boolean
}
