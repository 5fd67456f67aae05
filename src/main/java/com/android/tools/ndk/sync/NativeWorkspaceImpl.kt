package com.android.tools.ndk.sync

import com.android.annotations.concurrency.Slow
import com.android.annotations.concurrency.UiThread
import com.android.tools.idea.gradle.project.facet.ndk.NativeHeaderRootType
import com.android.tools.idea.gradle.project.facet.ndk.NativeSourceRootType
import com.android.tools.idea.gradle.project.model.VariantAbi
import com.android.tools.idea.ndk.ModuleVariantAbi
import com.android.tools.idea.util.toIoFile
import com.android.tools.ndk.configuration.cxxCompilerKindFromExeFilename
import com.android.tools.ndk.configuration.cxxLanguageKind
import com.android.tools.ndk.configuration.establishResolveConfigurationDefaults
import com.android.tools.ndk.configuration.isValidNdkConfiguration
import com.android.tools.ndk.configuration.showMessagesBalloon
import com.android.tools.ndk.configuration.toVariantAbi
import com.android.utils.FileUtils
import com.google.common.collect.HashMultimap
import com.google.wireless.android.sdk.stats.GradleCppSyncStats.NativeModuleStats
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ContentEntry
import com.intellij.openapi.roots.ModifiableRootModel
import com.intellij.openapi.roots.SourceFolder
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.containers.MultiMap
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCVariant
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfoCache
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfoCache.Message
import java.io.File
import java.nio.file.Path
import org.jetbrains.jps.model.module.JpsModuleSourceRootType
import org.jetbrains.kotlin.utils.addIfNotNull
import org.jetbrains.plugins.gradle.util.GradleConstants

/**
 * Multiplexes one or more Android projects to a [OCWorkspace] representing the entire project
 *
 * To update the workspace, set the module as it changes and add sources to create a specification for virtual
 * resolve configurations. This specification is then applied to the [OCWorkspace] when [preCommit] is called.
 */
class NativeWorkspaceImpl(
  val project: Project,
  private val modelsProvider: IdeModifiableModelsProvider,
  private val removeStaleConfigurations: Boolean = true,
  private val clientType: NativeWorkspaceClientType = NativeWorkspaceClientType.ANDROID_STUDIO
) : NativeWorkspace, Disposable {
  private val readonlyWorkspace = OCWorkspace.getInstance(project)
  private val workspace = readonlyWorkspace.getModifiableModel(
      clientType.cidrClientKey, false)
  // Holds the various resolve configurations hosted by workspace.
  private val configurations = mutableMapOf<ResolveConfigurationKey, OCResolveConfiguration.ModifiableModel>()

  // Other module content
  private val buildFilesByModule = HashMultimap.create<String, File>()
  private val excludeDirsByModule = HashMultimap.create<String, File>()
  private val clearedModule = mutableSetOf<String>()
  private val additionalFilesByModule = HashMultimap.create<String, File>()

  // Counts the number of times the same switches appear, per configuration and language kind.
  private val settingCounts =
      mutableMapOf<ResolveConfigurationKey, MutableMap<OCLanguageKind, MutableMap<CidrCompilerSwitches, Int>>>()
  private val settingsExemplars = mutableMapOf<CidrCompilerSwitches, VirtualFile>()
  private lateinit var currentModule: String

  // Hash map that keeps track of the switches that appear with every file.
  // Example: {["arm64-v8a", "foo.cpp"] : ["-O2 -D... -I.../some/path3 -I.../some/path/2 -I.../some/path/1 ",
  //                                       "-O3 -D... -I.../some/path3 -I.../some/path/2 -I.../some/path/1 "] }
  private val compilerSwitchesByVariantAbiAndFile =
      mutableMapOf<VariantAbiAndFile, MutableSet<CidrCompilerSwitches>>()

  private var currentModuleCFileCount: Int = 0
  private var currentModuleCppFileCount: Int = 0
  private var currentModuleCidrConfigCount = 0

  override fun setModule(module: String) {
    // currentModule is lateinit, so the initialized check guards the first call; other methods
    // that read currentModule before any setModule throw.
    if (::currentModule.isInitialized && currentModule == module) {
      return
    }
    currentModule = module
    // Differentiators and statistics are per module; clearing here means the same file seen again
    // under a new module starts back at index 1. Calling setModule with the current module keeps
    // the counts.
    compilerSwitchesByVariantAbiAndFile.clear()
    currentModuleCFileCount = 0
    currentModuleCppFileCount = 0
    currentModuleCidrConfigCount = 0
  }

  override fun clearConfig(filter: (VariantAbi) -> Boolean) {
    for (config in workspace.configurations) {
      val readonlyConfig = readonlyWorkspace.getConfigurationById(config.uniqueId) ?: continue
      val variantAbi = readonlyConfig.variant?.toVariantAbi()
      val name = readonlyConfig.name
      // Only configurations of the current module are removed; a configuration without a variant
      // is removed whatever the filter says. The module is remembered so its content roots are
      // still rebuilt in updateContentRoots.
      if (name == currentModule && (variantAbi == null || filter(variantAbi))) {
        workspace.removeConfiguration(config)
        clearedModule.add(currentModule)
      }
    }
  }

  override fun addSource(
    variantAbi: VariantAbi,
    source: File,
    compilerExe: File,
    workingDir: File,
    switches: CidrCompilerSwitches
  ) {

    // Configurations coming from clients that are not first party are validated before they are used.
    if (!clientType.isFirstParty) {
      // Non first-party clients pass switches that are checked against the working directory; an
      // invalid configuration drops the source silently.
      val rawSwitches: List<String> = switches.getList(CidrCompilerSwitches.Format.RAW)
      if (!rawSwitches.isValidNdkConfiguration(workingDir.toPath())) return
    }

    val absoluteSource = workingDir.resolve(source)

    // Changes the resolve configurations generated for source files based on the file and build. The first build uses
    // the module name and variant name / abi pair alone as the key. Subsequent builds add the differentiatingIndex to
    // the name.
    val key = generateDifferentiatingResolveConfigurationKey(
        compilerSwitchesByVariantAbiAndFile, variantAbi, absoluteSource, switches)
    // Configurations are keyed by module, variant, ABI and differentiator; an id already in the
    // workspace is reused so a resync does not create duplicates, and only newly added ones count
    // toward the module statistic.
    val config = configurations.computeIfAbsent(key) {
      val configById = workspace.getConfigurationById(key.toString())

      // Reuse an existing configuration with the same id, otherwise create a new one.
      return@computeIfAbsent configById ?: run {
        ++currentModuleCidrConfigCount
        workspace.addConfiguration(
            key.toString(),
            key.moduleVariantAbi.moduleName,
            key.ocVariant)
      }
    }

    // The configuration is created before the file is checked, so a missing source can still leave
    // an empty configuration that preCommit will treat as known.
    val mappedFile =
        VfsUtil.findFileByIoFile(absoluteSource, false) ?: run {
          logger.info("Expected C/C++ file '${absoluteSource}' is missing.")
          return
        }

    val cLangKind = cxxLanguageKind(absoluteSource, switches.getList(CidrCompilerSwitches.Format.RAW))
    // Only C and C++ are accepted; any other language kind aborts the whole addSource with an
    // exception.
    when(cLangKind){
      CLanguageKind.C -> ++currentModuleCFileCount
      CLanguageKind.CPP -> ++currentModuleCppFileCount
      else -> throw IllegalStateException("Unknown language kind")
    }
    config.addSource(mappedFile, cLangKind).apply {
      setCompiler(cxxCompilerKindFromExeFilename(compilerExe), compilerExe, workingDir)
      setCompilerSwitches(switches)
    }

    // Aggregates the compiler settings in order to find the most-used settings for each configuration and language.
    val mapByLanguageKind = settingCounts.computeIfAbsent(key) { mutableMapOf() }
    val mapByCompilerSwitches = mapByLanguageKind.computeIfAbsent(cLangKind) { mutableMapOf() }
    mapByCompilerSwitches.apply {
      // Counts how many sources use these exact switches, per configuration and language; commit
      // picks the highest count.
      put(switches, computeIfAbsent(switches) { 0 } + 1)
    }
    // The first file seen with a switch set becomes its exemplar, so the lookup in commit always
    // finds an entry for any counted switches.
    settingsExemplars.computeIfAbsent(switches) { mappedFile }
  }

  override fun addAdditionalFile(file: File) {
    additionalFilesByModule.put(currentModule, file)
  }

  override fun addBuildFiles(buildFiles: Iterable<File>) {
    buildFilesByModule.putAll(currentModule, buildFiles)
  }

  override fun addExcludeDirs(dirs: Iterable<File>) {
    excludeDirsByModule.putAll(currentModule, dirs)
  }

  fun getStatsForCurrentModule(): NativeModuleStats {
    val stats = NativeModuleStats.newBuilder()

    stats.cSourceFileCount = currentModuleCFileCount
    stats.cppSourceFileCount = currentModuleCppFileCount

    stats.distinctCompilerFlagListsCount = compilerSwitchesByVariantAbiAndFile.values
      .asSequence()
      .flatten()
      .distinct()
      .count()

    stats.cidrConfigurationCount = currentModuleCidrConfigCount

    return stats.build()
  }

  //region Helpers
  private fun generateDifferentiatingResolveConfigurationKey(
    map: MutableMap<VariantAbiAndFile, MutableSet<CidrCompilerSwitches>>,
    variantAbi: VariantAbi,
    source: File,
    switches: CidrCompilerSwitches
  ): ResolveConfigurationKey {
    // Management of the state of the hash entry relating to the file / variant / abi tuple.
    val file = VariantAbiAndFile(variantAbi, source)
    val switchesSet = map.computeIfAbsent(file) { mutableSetOf() }
    switchesSet += switches
    // The differentiator is the count of distinct switch sets seen for this file, variant and ABI
    // in the current module. The first set gives 1, a second distinct set for the same file gives
    // 2, and repeating an already seen set still returns the current size, not the index it first
    // got.
    val differentiator = switchesSet.size

    return ResolveConfigurationKey(
      variantAbi.toModuleVariantAbi(currentModule),
      differentiator
    )
  }

  private fun VariantAbi.toModuleVariantAbi(moduleName: String): ModuleVariantAbi {
    return ModuleVariantAbi(moduleName, variant, abi)
  }
  //endregion

  //region NativeWorkspace
  override fun dispose() {
    workspace.dispose()
  }

  @Slow
  fun preCommit(indicator: ProgressIndicator) {
    // Drop from the workspace configurations that are not known to the resolver (they are stale).
    val knownConfigs = configurations.values.toSet()

    for (config in workspace.configurations) {
      // A configuration not produced during this sync is stale; removal can be turned off so other
      // clients keep their configurations.
      if (removeStaleConfigurations && !knownConfigs.contains(config)) {
        workspace.removeConfiguration(config)
      }

      // Check the current status of the variant regardless of whether or not it was accessed as part of the connect task
      // in order to remove stale entries.
      val readonlyConfig = readonlyWorkspace.getConfigurationById(config.uniqueId) ?: continue
      val variant = readonlyConfig.variant
      val variantAbi = variant?.toVariantAbi()
      // Independent of staleness, a configuration whose variant no longer maps to a VariantAbi is
      // dropped.
      if (variantAbi == null) workspace.removeConfiguration(config)
    }

    // We kick all of the ToolChain lookups off front-loading them for the commit step.
    val messages = processCompilerSettings(project, indicator, configurations)
    showErrorsIfApplicable(messages)

    // Must run after the removals above so only current configurations are prepared.
    workspace.preCommit()
  }

  @UiThread
  fun commit() {
    // The workspace commit needs a write action; content roots below are derived from the
    // committed read-only workspace, so this has to come first.
    WriteAction.run<RuntimeException> { workspace.commit() }

    val moduleToNdkRelativeHeaderDir = NativeHeaderDirCache.getInstance(project)
    // Header directories are refreshed after commit so they reflect the new configurations.
    moduleToNdkRelativeHeaderDir.refresh()

    updateContentRoots(moduleToNdkRelativeHeaderDir)

    //region Establishing resolve settings defaults
    // Of the various build and flavor combinations, which source builds against the majority of combinations?
    // This is the source we get settings from.
    val exemplars = settingCounts.flatMap { keyMap ->
      keyMap.value.map { languageToSwitchCounts ->
        val mostUsedSettings = languageToSwitchCounts.value.maxBy { it.value }.key
        Triple(
            keyMap.key.toString(),
            languageToSwitchCounts.key,
            settingsExemplars.getValue(mostUsedSettings)
        )
      }
    }
    //endregion

    // Nothing to establish when there are no sources.
    if (exemplars.isEmpty()) return

    establishResolveConfigurationDefaults(project, exemplars)
  }

  /**
   * Updates the content roots of C/C++ modules for the entire Studio VM.
   */
  private fun updateContentRoots(moduleToNdkRelativeHeaderDir: NativeHeaderDirCache) {

    // The accumulated workspace is now transformed into a form used by the IntelliJ facade to update module content roots.
    val sourceFilesByModuleName = readonlyWorkspace.configurations
        .groupBy { it.name }
        .mapValues { list -> list.value.flatMap { it.sources.toList() }.map{ it.toIoFile() } }

    // Only a size hint for the filter service; build files are not included in the count.
    val approximateProjectFileCount = sourceFilesByModuleName.values.sumBy{ it.size } + additionalFilesByModule.size()
    NativeProjectFileFilterService.getInstance(project).apply {
      clear(approximateProjectFileCount)
      sourceFilesByModuleName.values.flatten().forEach(::markProjectFile)
      additionalFilesByModule.values().forEach(::markProjectFile)
      buildFilesByModule.values().forEach(::markProjectFile)
      refreshProjectViewIfNeeded()
    }

    // Modules that were only cleared still get their roots synced, so roots left from removed
    // configurations are dropped.
    val moduleNames = sourceFilesByModuleName.keys + buildFilesByModule.keySet() + excludeDirsByModule.keySet() + clearedModule
    AdditionalNativeFileService.getInstance(project).additionalNativeFiles.clear()
    moduleNames.forEach { moduleName ->
      val module = modelsProvider.findIdeModule(moduleName) ?: return@forEach

      val sourceFolders = sourceFilesByModuleName[moduleName]?.mapNotNull { it.parentFile }?.toSet() ?: setOf()
      val buildFileFolders = buildFilesByModule[moduleName].mapNotNull { it.parentFile }.toSet()
      val additionalFileFolders = additionalFilesByModule[moduleName].mapNotNull { it.parentFile }.toSet()

      // A directory is kept only if no excluded directory is its ancestor or equal to it.
      val sourceFilter = {sourceDir: File -> excludeDirsByModule[moduleName].all { !VfsUtil.isAncestor(it, sourceDir, false) } }

      val model = modelsProvider.getModifiableRootModel(module)

      // Native source and header roots already present in the module.
      val nativeRootTypes = setOf(NativeSourceRootType, NativeHeaderRootType)
      val nativeSourceRootsSet = model.contentEntries.asSequence()
        .flatMap { it.sourceFolders.asSequence() }
        .filter { nativeRootTypes.contains(it.rootType) }
        .mapNotNull { it.file?.toIoFile() }
        .toSet()

      // Directories that native source roots must not be merged into.
      val sourceRoots = modelsProvider.getSourceRoots(module).map{ it.toIoFile() } + listOfNotNull(project.basePath?.let { File(it) })
      // Existing non-native roots, the project base dir and the user home are barriers: merging
      // native dirs must never grow into one of them.
      val nonContainingDirectories = sourceRoots.filter { it.isDirectory && !nativeSourceRootsSet.contains(it) }.toMutableList()
      System.getProperty("user.home")?.let { nonContainingDirectories.add(File(it)) }

      val sourceDirs = (sourceFolders + buildFileFolders + additionalFileFolders)
          .filter { sourceFilter.invoke(it) }
          .map { it.toPath() }
      val mergedSourceDirs = sourceDirs.mergeSourceRoots(nonContainingDirectories.map { it.toPath() })

      model.syncSourceRoots(module, NativeSourceRootType, mergedSourceDirs)

      val includeDirs = moduleToNdkRelativeHeaderDir.getNativeHeaderDirs(moduleName).asSequence()
        .map { it.dir }
        .distinct()
        .filter { sourceFilter(it) }
        .filter { nonContainingDirectories.none { dir -> FileUtils.isSameFile(dir, it) } && mergedSourceDirs.all { dir -> !VfsUtil.isAncestor(dir.toFile(), it, false) } }
        .map { it.toPath() }
        .toList()

      model.syncSourceRoots(module, NativeHeaderRootType, includeDirs)

      // Record native files of the module that lie outside the merged source roots.
      val vfManager = VirtualFileManager.getInstance()
      val additionalNativeFileService = AdditionalNativeFileService.getInstance(project)
      val additionalCLionFiles = listOf(sourceFilesByModuleName[module.name], buildFilesByModule[module.name], additionalFilesByModule[module.name])
          .asSequence()
          .filterNotNull()
          .flatten()
          .filter { nativeFile -> mergedSourceDirs.none { VfsUtil.isAncestor(it.toFile(), nativeFile, false) } }

      for (nativeFile in additionalCLionFiles) {
        additionalNativeFileService.additionalNativeFiles.computeIfAbsent(module.name) { mutableSetOf() }
          .addIfNotNull(vfManager.findFileByNioPath(nativeFile.toPath()))
      }
    }
  }

  private fun ModifiableRootModel.syncSourceRoots(
    module: Module,
    sourceRootType: JpsModuleSourceRootType<*>,
    sourceRoots: List<Path>
  ) {
    val projectModelSource = ExternalSystemApiUtil.toExternalSource(GradleConstants.SYSTEM_ID)

    // Maps each existing root of this type to its folder and entry; if two entries hold the same
    // directory, the later one wins.
    val contentEntriesBySourceFolder = contentEntries
      .fold(mutableMapOf<VirtualFile, Pair<SourceFolder, ContentEntry>>()) { acc, contentEntry ->
        contentEntry.getSourceFolders(sourceRootType)
          .mapNotNull { sourceFolder ->
            sourceFolder.file?.let { acc[it] = sourceFolder to contentEntry }
          }
        acc
      }

    val nativeSourceDirsInStudio = contentEntriesBySourceFolder.keys
    val nativeSourceDirsFromSync = sourceRoots
      .mapNotNull { VfsUtil.findFileByIoFile(it.toFile(), false) }
      .toSet()

    val sourceDirsToAdd = nativeSourceDirsFromSync - nativeSourceDirsInStudio
    val sourceDirsToRemove = nativeSourceDirsInStudio - nativeSourceDirsFromSync

    sourceDirsToAdd.forEach { sourceDirToAdd ->
      val contentEntry = contentEntries.firstOrNull {
        // A new root goes into the first content entry that contains it; otherwise a new entry
        // rooted at the directory itself is created.
        it.file?.let { contentEntryFile -> FileUtil.isAncestor(contentEntryFile.toIoFile(), sourceDirToAdd.toIoFile(), false) } ?: false
      }
        ?: addContentEntry(sourceDirToAdd, projectModelSource)

      // Directories excluded in this content entry are not added as source folders.
      if (contentEntry.excludeFolders.any { it.file == sourceDirToAdd }) return@forEach

      contentEntry.addSourceFolder(sourceDirToAdd.url, sourceRootType, projectModelSource)
    }

    sourceDirsToRemove.forEach { sourceDirToRemove ->
      val (sourceFolder, contentEntry) = contentEntriesBySourceFolder[sourceDirToRemove]!!

      contentEntry.removeSourceFolder(sourceFolder)
      // Once the content entry has no source folders left, remove it.
      if(contentEntry.sourceFolders.isEmpty())removeContentEntry(contentEntry)
    }

    for(contentEntry in contentEntries) {
      // Exclusions are reapplied to every entry that contains them, including entries just created
      // above.
      excludeDirsByModule[module.name].forEach { excludeDir ->
        contentEntry.file?.toIoFile()?.let {
          if (FileUtil.isAncestor(it, excludeDir, false)) {
            contentEntry.addExcludeFolder(VfsUtil.fileToUrl(excludeDir))
          }
        }
      }
    }
  }
  //endregion

  private data class ResolveConfigurationKey(
    val moduleVariantAbi: ModuleVariantAbi,
    val differentiatingIndex: Int
  ) {
    override fun toString(): String =
        moduleVariantAbi.moduleName +
        " | " +
        moduleVariantAbi.variantName +
        " | " +
        getAbiWithDifferentiator()

    val ocVariant: OCVariant
      get() =
        OCVariant(
          listOfNotNull(
            moduleVariantAbi.variantName,
            getAbiWithDifferentiator()))

    private fun getAbiWithDifferentiator(): String {
      // Index 1 keeps the bare ABI name, so a first build yields "app | debug | x86" and a second
      // distinct switch set yields "app | debug | x86 (2)". The string is also the configuration
      // id, so changing this format orphans existing configurations.
      return if (differentiatingIndex == 1) moduleVariantAbi.abiName
      else moduleVariantAbi.abiName + " ($differentiatingIndex)"
    }
  }

  private data class VariantAbiAndFile(val variantAbi: VariantAbi, val file: File)

  companion object {
    private val logger = Logger.getInstance(NativeWorkspaceImpl::class.java)

    /**
     * Primes the compiler setting cache, blocks on the results so they can be used by the workspace.
     */
    @Slow
    fun <TKey> processCompilerSettings(
      project: Project,
      indicator: ProgressIndicator,
      configurations: Map<TKey, OCResolveConfiguration.ModifiableModel>
    ): MultiMap<TKey, Message> {
      val cache = CompilerInfoCache()
      val session = cache.createSession(indicator).also { session ->
        val env = CidrToolEnvironment()
        // Each configuration is one job; the progress indicator uses this count.
        session.expectedJobsCount = configurations.size
        for((key, config) in configurations){
          // Requires a project with a base path; projects without one throw here.
          session.schedule(key, config, env, project.basePath!!)
        }
      }

      return MultiMap<TKey, Message>().also { messages ->
        session.waitForAll(messages)
      }
    }
  }

  private fun showErrorsIfApplicable(messages: MultiMap<ResolveConfigurationKey, Message>) {
    // With nothing configured this sync, no balloons are shown even if messages exist.
    if (configurations.isEmpty()) return
    showMessagesBalloon(project, Message.Type.ERROR, NotificationType.ERROR, messages)
    showMessagesBalloon(project, Message.Type.WARNING, NotificationType.WARNING, messages)
  }
}
