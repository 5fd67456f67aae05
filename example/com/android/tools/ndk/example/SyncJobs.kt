/*
 * Drives NativeWorkspaceImpl through three syncs of the sample's app and lib modules and prints
 * the resulting C/C++ configurations, content roots and balloons. It then reads the same data back
 * through the NativeWorkspaceProvider. Each sync keeps one order: setModule, that module's
 * addSource calls, moduleContent, then commit. The module models, the OCWorkspace configurations
 * and the list of shown balloons carry over from one sync to the next, so each printout reflects
 * every earlier sync too.
 */
package com.android.tools.ndk.example

import com.android.tools.idea.gradle.project.model.VariantAbi
import com.android.tools.idea.ndk.ModuleVariantAbi
import com.android.tools.idea.ndk.NativeWorkspaceProvider
import com.android.tools.ndk.sync.NativeHeaderDirCache
import com.android.tools.ndk.sync.NativeWorkspaceClientType
import com.android.tools.ndk.sync.NativeWorkspaceImpl
import com.intellij.notification.Notifications
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import java.io.File
import org.jetbrains.jps.model.module.JpsModuleSourceRootType
import org.jetbrains.plugins.gradle.util.GradleConstants

/**
 * The root type given to app's Java source folder; it carries no properties.
 */
private data object JavaSourceRootType : JpsModuleSourceRootType<Unit>

/** Syncs the sample's two native modules into the workspace, then reads them back through [provider]. */
fun runSyncJobs(project: Project, root: File, provider: NativeWorkspaceProvider) {
  fun rel(x: Any?) = x.toString().replace("file://", "").replace(root.path + "/", "")
  /**
   * Creates the file and any missing parent directories and returns it, so build files and extra
   * headers exist before the sync reads them.
   */
  fun file(path: String) = File(root, path).apply { parentFile.mkdirs(); createNewFile() }
  val abis = listOf("arm64-v8a", "x86_64")
  val triples = mapOf("arm64-v8a" to "aarch64", "x86_64" to "x86_64")
  /**
   * For arm64-v8a this gives --target=aarch64-none-linux-android24 and
   * --sysroot=<root>/ndk/sysroot, which meet isValidNdkConfiguration: an -linux-android target and
   * an existing sysroot directory.
   */
  fun switches(abi: String, vararg extra: String) =
    CidrCompilerSwitches(listOf("--target=${triples[abi]}-none-linux-android24", "--sysroot=$root/ndk/sysroot", *extra))

  // The host's part: the build system's modules, app with its Java source root.
  val models = IdeModifiableModelsProvider(project)
  val modules = listOf("app", "lib").map { models.newModule(it) }
  val source = ExternalSystemApiUtil.toExternalSource(GradleConstants.SYSTEM_ID)
  val javaRoot = VfsUtil.findFileByIoFile(File(root, "app/src/main/java"), false)!!
  /**
   * Only app gets a content entry, with its Java directory as a source folder; lib gets none here.
   */
  models.getModifiableRootModel(modules[0]).addContentEntry(javaRoot, source).addSourceFolder(javaRoot.url, JavaSourceRootType, source)
  models.commit()

  val clangxx = File(root, "ndk/bin/clang++")
  val clang = File(root, "ndk/bin/clang")
  val cpp = File(root, "app/src/main/cpp/native-lib.cpp")
  val c = File(root, "lib/src/main/cpp/legacy.c")
  val appBuildFiles = listOf(File(root, "app/src/main/cpp/CMakeLists.txt"), file("app/cmake/flags.cmake"))
  val libBuildFiles = listOf(File(root, "lib/src/main/cpp/CMakeLists.txt"), file("lib/src/main/cmake/flags.cmake"))

  // A module's build files, excluded dirs and the extra header kept out of its source roots; then its stats.
  fun NativeWorkspaceImpl.moduleContent(module: String, buildFiles: List<File>, vararg excludes: String) {
    addBuildFiles(buildFiles)
    addExcludeDirs(excludes.map { File(root, it) })
    addAdditionalFile(file("$module/extra/extra.h"))
    // The stats are read after that module's sources and content have been added.
    getStatsForCurrentModule().run {
      println("  stats $module: c=$cSourceFileCount cpp=$cppSourceFileCount flagLists=$distinctCompilerFlagListsCount newConfigs=$cidrConfigurationCount")
    }
  }
  /**
   * preCommit, then commit, then the models commit; each workspace object is disposed, and the
   * next sync makes a new one.
   */
  fun commit(workspace: NativeWorkspaceImpl) {
    workspace.preCommit(EmptyProgressIndicator())
    workspace.commit()
    models.commit()
    workspace.dispose()
  }
  fun printWorkspace() {
    // Sorted by id so the printed order does not follow the workspace's own; the !! needs every
    // source to have a declared language.
    for (config in OCWorkspace.getInstance(project).configurations.sortedBy { it.uniqueId }) {
      println("  config '${config.uniqueId}' ${config.variant?.names}: " +
        config.sources.joinToString { "${rel(it)} ${config.getDeclaredLanguageKind(it)} ${rel(config.getCompilerSettings(config.getDeclaredLanguageKind(it)!!, it).compilerExecutable)}" })
    }
    for (module in modules) {
      for (entry in models.getModifiableRootModel(module).contentEntries) {
        println("  root ${module.name}: ${rel(entry.url)} ${entry.sourceFolders.map { it.rootType }} excluded ${entry.excludeFolders.map { rel(it.url) }}")
      }
    }
  }

  println("sync")
  val sync = NativeWorkspaceImpl(project, models)
  sync.setModule("app")
  /**
   * One configuration for native-lib.cpp per ABI, each with -std=c++17.
   */
  for (abi in abis) sync.addSource(VariantAbi("debug", abi), cpp, clangxx, File(root, "app"), switches(abi, "-std=c++17"))
  // The same file again with other switches: a second configuration "... (2)".
  sync.addSource(VariantAbi("debug", "arm64-v8a"), cpp, clangxx, File(root, "app"), switches("arm64-v8a", "-std=c++17", "-DEXTRA"))
  // A source that does not exist: skipped and logged.
  sync.addSource(VariantAbi("debug", "x86_64"), File("src/main/cpp/missing.cpp"), clangxx, File(root, "app"), switches("x86_64"))
  /**
   * Excludes app's .cxx directory and app/extra, where the extra header is created.
   */
  sync.moduleContent("app", appBuildFiles, "app/src/main/cpp/.cxx", "app/extra")
  sync.setModule("lib")
  // A compiler that does not exist for x86_64: an error balloon.
  for (abi in abis) sync.addSource(VariantAbi("debug", abi), c, if (abi == "x86_64") File(root, "ndk/bin/gcc-4.9") else clang, File(root, "lib"), switches(abi))
  sync.moduleContent("lib", libBuildFiles, "lib/extra")
  commit(sync)
  printWorkspace()
  /**
   * Every balloon shown so far, with its type, title and text.
   */
  Notifications.Bus.shown.forEach { println("  balloon ${it.type} '${it.title}': ${rel(it.content)}") }

  // A client that is not first party: a configuration without --target is dropped.
  val external = NativeWorkspaceImpl(project, models, removeStaleConfigurations = false, clientType = NativeWorkspaceClientType.EXTERNAL)
  external.setModule("lib")
  /**
   * The relative sysroot resolves against lib's directory to <root>/ndk/sysroot, which exists, so
   * an Android --target is all this configuration lacks.
   */
  external.addSource(VariantAbi("release", "arm64-v8a"), c, clang, File(root, "lib"), CidrCompilerSwitches(listOf("--sysroot=../ndk/sysroot")))
  commit(external)
  /**
   * Counts every configuration in the workspace, those from the first sync included.
   */
  println("  external client: ${OCWorkspace.getInstance(project).configurations.size} configurations after its sync")

  println("re-sync, clearing app's arm64-v8a configurations")
  val resync = NativeWorkspaceImpl(project, models, removeStaleConfigurations = false)
  resync.setModule("app")
  /**
   * Clears the configurations whose ABI is arm64-v8a before this sync adds app's sources again.
   */
  resync.clearConfig { it.abi == "arm64-v8a" }
  for (abi in abis) resync.addSource(VariantAbi("debug", abi), cpp, clangxx, File(root, "app"), switches(abi, "-std=c++17"))
  resync.moduleContent("app", appBuildFiles, "app/src/main/cpp/.cxx", "app/extra")
  resync.setModule("lib")
  /**
   * This time lib uses clang for both ABIs.
   */
  for (abi in abis) resync.addSource(VariantAbi("debug", abi), c, clang, File(root, "lib"), switches(abi))
  resync.moduleContent("lib", libBuildFiles, "lib/extra")
  /**
   * Counted before the commit, so only balloons shown by this sync are reported.
   */
  val balloons = Notifications.Bus.shown.size
  commit(resync)
  printWorkspace()
  println("  new balloons: ${Notifications.Bus.shown.size - balloons}")

  println("NativeWorkspaceProviderImpl")
  /**
   * Asks the provider for compiler settings, keeping only the arm64-v8a entries.
   */
  provider.getCompilerSettings(project) { it.abiName == "arm64-v8a" }.forEach {
    println("  arm64-v8a ${it.moduleVariantAbi.moduleName} ${rel(it.sourceFile)} ${it.languageKind} ${rel(it.compilerExecutable)} in ${rel(it.workingDir)}: ${it.settings.map(::rel)}")
  }
  println("  header dirs app|debug|x86_64: ${provider.getNativeHeaderDirs(project, ModuleVariantAbi("app", "debug", "x86_64")).map { rel(it.dir) }}")
  println("  jni.h found: ${NativeHeaderDirCache.getInstance(project).jniHeaders.map(::rel)}")
  for (module in modules) println("  additional files ${module.name}: ${provider.getAdditionalNativeFiles(module).map(::rel)}")
  /**
   * Asks the provider whether app should show a source file, a directory and a Kotlin file in the
   * project view.
   */
  for (path in listOf("app/src/main/cpp/native-lib.cpp", "app/src/main", "app/src/main/java/com/example/Util.kt")) {
    println("  show $path: ${provider.shouldShowInProjectView(modules[0], File(root, path))}")
  }
}
