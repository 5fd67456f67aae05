/*
 * Builds a test fixture by writing the example's files into a fresh temp directory and registering
 * the file-based indexes that plugin.xml lists. It then builds PSI over those files and creates
 * models with the modules "app" and "lib". `sync` runs a block of workspace calls, then preCommit,
 * commit, models commit and dispose in that order.
 */
package com.android.tools.ndk

import com.android.tools.idea.gradle.project.model.VariantAbi
import com.android.tools.ndk.example.PluginXml
import com.android.tools.ndk.example.SampleFiles
import com.android.tools.ndk.example.SamplePsi
import com.android.tools.ndk.sync.NativeWorkspaceImpl
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.util.indexing.FileBasedIndex
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import java.io.File
import java.nio.file.Files

/** The example's sample project in a temp dir: the host holds its PSI and what plugin.xml registers. */
class SampleProject {
  /**
   * Each instance gets its own new temp directory.
   */
  val root: File = Files.createTempDirectory("ndk-test").toFile().also { SampleFiles.write(it) }
  val project = Project("test", root.path)
  /**
   * Indexes are registered with the global FileBasedIndex before any sync runs.
   */
  val plugin = PluginXml.load().also { it.fileBasedIndexes.forEach(FileBasedIndex.getInstance()::registerExtension) }
  val psi = SamplePsi(project, root)
  val models = IdeModifiableModelsProvider(project).also { models -> listOf("app", "lib").forEach { models.newModule(it) } }

  fun file(path: String) = File(root, path)

  /**
   * Every switch list starts with the target and a sysroot inside the sample's ndk directory, so
   * `root/ndk/sysroot/usr/include` becomes a header directory.
   */
  fun switches(vararg extra: String) =
    CidrCompilerSwitches(listOf("--target=aarch64-none-linux-android24", "--sysroot=$root/ndk/sysroot", *extra))

  /** Runs one sync through [workspace]; by default both native modules for arm64-v8a. */
  fun sync(workspace: NativeWorkspaceImpl = NativeWorkspaceImpl(project, models), block: NativeWorkspaceImpl.() -> Unit = {
    setModule("app")
    addSource(VariantAbi("debug", "arm64-v8a"), file("app/src/main/cpp/native-lib.cpp"), file("ndk/bin/clang++"), file("app"), switches())
    setModule("lib")
    addSource(VariantAbi("debug", "arm64-v8a"), file("lib/src/main/cpp/legacy.c"), file("ndk/bin/clang"), file("lib"), switches())
  }) = workspace.apply {
    block()
    // Precommit comes before commit, and the models are committed only after the workspace has
    // committed.
    preCommit(EmptyProgressIndicator())
    commit()
    models.commit()
    dispose()
  }
}
