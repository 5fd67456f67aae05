package com.android.tools.ndk.sync

import com.android.tools.idea.gradle.project.model.VariantAbi
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import java.io.File

/** What a build system's sync tells the native workspace about each module. */
interface NativeWorkspace {
  fun setModule(module: String)
  fun clearConfig(filter: (VariantAbi) -> Boolean)
  fun addSource(variantAbi: VariantAbi, source: File, compilerExe: File, workingDir: File, switches: CidrCompilerSwitches)
  fun addAdditionalFile(file: File)
  fun addBuildFiles(buildFiles: Iterable<File>)
  fun addExcludeDirs(dirs: Iterable<File>)
}

/** Who feeds the workspace; sources from clients that are not first party are validated. */
enum class NativeWorkspaceClientType(val cidrClientKey: String, val isFirstParty: Boolean) {
  ANDROID_STUDIO("NativeWorkspace", true),
  EXTERNAL("NativeWorkspace.External", false)
}
