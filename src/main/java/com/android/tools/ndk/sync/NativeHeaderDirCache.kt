/*
 * Collects the header search directories named by the compiler switches of every workspace
 * configuration, grouped by module, variant and ABI, and finds the `jni.h` files among them.
 * Calling `refresh` reads `OCWorkspace` and then replaces both the map and `jniHeaders` as whole
 * values, so readers keep seeing the previous results until it ends. The getters only read that
 * map and return empty sets until `refresh` has run once.
 */
package com.android.tools.ndk.sync

import com.android.tools.idea.ndk.ModuleVariantAbi
import com.android.tools.idea.ndk.NativeHeaderDir
import com.android.tools.ndk.configuration.getModuleVariantAbi
import com.android.tools.ndk.configuration.switchValues
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import java.io.File

/** Header directories named by the compiler switches of the workspace, as of the last [refresh]. */
@Service(Service.Level.PROJECT)
class NativeHeaderDirCache(private val project: Project) {
  /**
   * Replaced as a whole on each refresh and never changed in place.
   */
  private var headerDirs = mapOf<ModuleVariantAbi, Set<NativeHeaderDir>>()

  /** The `jni.h` files found in the header directories. */
  var jniHeaders: List<VirtualFile> = emptyList()
    private set

  fun refresh() {
    val dirs = mutableMapOf<ModuleVariantAbi, MutableSet<NativeHeaderDir>>()
    for (config in OCWorkspace.getInstance(project).configurations) {
      // Configurations without a ModuleVariantAbi are skipped, while configurations sharing one
      // key share one set, so their directories merge.
      val set = dirs.getOrPut(config.getModuleVariantAbi() ?: continue) { mutableSetOf() }
      for (source in config.sources) {
        // Sources whose language kind is not declared, or that carry no raw switches, add nothing.
        val settings = config.getCompilerSettings(config.getDeclaredLanguageKind(source) ?: continue, source)
        val switches = settings.compilerSwitches?.getList(CidrCompilerSwitches.Format.RAW) ?: continue
        // Relative switch paths resolve against the compiler's working directory or, if it has
        // none, against `File(".")`.
        val workingDir = settings.compilerWorkingDir ?: File(".")
        // A `--sysroot` value such as `/ndk/sysroot` contributes `/ndk/sysroot/usr/include`.
        val paths = switches.switchValues("-I") + switches.switchValues("-isystem") + switches.switchValues("-iquote") +
          switches.switchValues("--sysroot").map { "$it/usr/include" }
        // An absolute path stays as is, while a relative one is joined and normalized, so `../inc`
        // under `/p/app` becomes `/p/inc`.
        paths.mapTo(set) { NativeHeaderDir(workingDir.resolve(it).normalize()) }
      }
    }
    headerDirs = dirs
    // `distinct` looks each directory up once, and passing `false` means VFS is not refreshed, so
    // only `jni.h` files already known to VFS are found.
    jniHeaders = dirs.values.flatten().map { it.dir }.distinct().mapNotNull { VfsUtil.findFileByIoFile(File(it, "jni.h"), false) }
  }

  fun getNativeHeaderDirs(moduleVariantAbi: ModuleVariantAbi): Set<NativeHeaderDir> = headerDirs[moduleVariantAbi].orEmpty()

  /**
   * Merges the directories of every variant and ABI of the module.
   */
  fun getNativeHeaderDirs(moduleName: String): Set<NativeHeaderDir> =
    headerDirs.filterKeys { it.moduleName == moduleName }.values.flatten().toSet()

  companion object {
    @JvmStatic
    fun getInstance(project: Project): NativeHeaderDirCache = project.getService(NativeHeaderDirCache::class.java)
  }
}
