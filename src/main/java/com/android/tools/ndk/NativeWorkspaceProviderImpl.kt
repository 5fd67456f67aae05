/*
 * Answers native-code queries for Android modules by forwarding to project-level services and the
 * C/C++ workspace. Extra native files, header directories and project-view visibility come
 * straight from per-project service instances. Compiler settings come from walking every resolve
 * configuration while C/C++ support is enabled, keeping configurations whose module, variant and
 * ABI pass the caller's filter, and turning each of their source files into at most one setting.
 * Sources that are not C or C++, or that lack a compiler executable, working directory or switch
 * list, yield nothing.
 */
package com.android.tools.ndk

import com.android.tools.idea.ndk.ModuleVariantAbi
import com.android.tools.idea.ndk.NativeCompilerSetting
import com.android.tools.idea.ndk.NativeHeaderDir
import com.android.tools.idea.ndk.NativeLanguageKind
import com.android.tools.idea.ndk.NativeWorkspaceProvider
import com.android.tools.ndk.configuration.getModuleVariantAbi
import com.android.tools.ndk.sync.AdditionalNativeFileService
import com.android.tools.ndk.sync.NativeHeaderDirCache
import com.android.tools.ndk.sync.NativeProjectFileFilterService
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageUtilsBase
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import java.io.File
import java.util.stream.Stream

/**
 * [NativeWorkspaceProvider] implementation that delegates to [OCWorkspace] and cached host
 * services.
 */
class NativeWorkspaceProviderImpl : NativeWorkspaceProvider {
  /**
   * Modules with no entry in the service's map get an empty set rather than null.
   */
  override fun getAdditionalNativeFiles(module: Module): Set<VirtualFile> =
    AdditionalNativeFileService.getInstance(module.project).additionalNativeFiles[module.name]
      ?: emptySet()

  override fun getNativeHeaderDirs(
    project: Project, moduleVariantAbi: ModuleVariantAbi): Set<NativeHeaderDir> =
    NativeHeaderDirCache.getInstance(project).getNativeHeaderDirs(moduleVariantAbi)

  override fun getCompilerSettings(
    project: Project, filter: (ModuleVariantAbi) -> Boolean): Stream<NativeCompilerSetting> =
    // If C/C++ support is disabled, we will count this as no compiler settings, and return an empty
    // stream.
    // Otherwise we get all the configurations in the workspace and iterate through them.
    when (OCLanguageUtilsBase.isCppSupportDisabled(project)) {
      true -> Stream.empty()
      else ->
        OCWorkspace.getInstance(project).configurations.stream().flatMap {
          // Each configuration contributes zero or more settings, and flatMap joins them into one
          // lazily built stream.
          config -> compilerSettingsForConfig(filter, config)
        }
    }

  override fun shouldShowInProjectView(module: Module, file: File) =
    NativeProjectFileFilterService.getInstance(module.project).shouldShowInProjectView(module, file)

  private fun compilerSettingFor(
    config: OCResolveConfiguration,
    moduleVariantAbi: ModuleVariantAbi,
    sourceFile: VirtualFile): NativeCompilerSetting? {
    // Sources whose language kind the configuration does not declare are skipped by returning
    // null.
    val ocKind = config.getDeclaredLanguageKind(sourceFile) ?: return null
    val kind = when (ocKind) {
      // Only C and C++ sources are reported.
      CLanguageKind.CPP -> NativeLanguageKind.CPP
      CLanguageKind.C -> NativeLanguageKind.C
      else -> {
        return null
      }
    }
    val compilerSettings = config.getCompilerSettings(ocKind, sourceFile)
    // If the executable, working directory or switch list is null, the elvis returns make the
    // whole result null; switches are taken in raw format.
    return NativeCompilerSetting(
      moduleVariantAbi,
      kind,
      compilerExecutable = compilerSettings.compilerExecutable ?: return null,
      workingDir = compilerSettings.compilerWorkingDir ?: return null,
      settings = compilerSettings.compilerSwitches?.getList(CidrCompilerSwitches.Format.RAW) ?: return null,
      sourceFile)
  }

  private fun compilerSettingsForConfig(
    filter: (ModuleVariantAbi) -> Boolean,
    config: OCResolveConfiguration
  ): Stream<NativeCompilerSetting> {
    // Configurations without a module, variant and ABI produce nothing, and the filter is never
    // called for them.
    val moduleVariantAbi = config.getModuleVariantAbi() ?: return Stream.empty()
    return when {
      // The filter runs once per configuration, not once per source; Stream.ofNullable then drops
      // the null results for skipped sources.
      !filter(moduleVariantAbi) -> Stream.empty()
      else ->
        config.sources.stream().flatMap { sourceFile ->
          Stream.ofNullable(compilerSettingFor(config, moduleVariantAbi, sourceFile))
        }
    }
  }
}
