/*
 * Runs native workspace sync on the sample project and checks which OCWorkspace configurations it
 * produces, how they are named and filtered, and what the NativeWorkspaceProvider reports
 * afterwards. It also tests the mergeSourceRoots and NativeHeaderDirCache helpers. Most tests make
 * a fresh SampleProject and call p.sync with a block that feeds NativeWorkspaceImpl through the
 * add extension. They read the configurations back by unique id. Notifications.Bus.shown is one
 * global list, so tests that check balloons note its size first and judge only what was added
 * after.
 */
package com.android.tools.ndk.sync

import com.android.tools.idea.gradle.project.facet.ndk.NativeSourceRootType
import com.android.tools.idea.gradle.project.model.VariantAbi
import com.android.tools.idea.ndk.ModuleVariantAbi
import com.android.tools.idea.ndk.NativeCompilerSetting
import com.android.tools.idea.ndk.NativeHeaderDir
import com.android.tools.idea.ndk.NativeLanguageKind
import com.android.tools.ndk.SampleProject
import com.android.tools.ndk.configuration.getModuleVariantAbi
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.vfs.VfsUtil
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import java.nio.file.Path
import kotlin.io.path.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Default sources for add: app gets this C++ file with clang++, lib gets the C file with clang.
 */
private const val CPP = "app/src/main/cpp/native-lib.cpp"
private const val C = "lib/src/main/cpp/legacy.c"

class SyncTest {
  /**
   * !! makes a path the file system cannot find fail the test at once.
   */
  private fun SampleProject.vf(path: String) = VfsUtil.findFileByIoFile(file(path), false)!!
  private fun SampleProject.configs() = OCWorkspace.getInstance(project).configurations
  /**
   * Unique ids read as "module | variant | abi"; collected as a set, so configuration order is not
   * tested.
   */
  private fun SampleProject.ids() = configs().map { it.uniqueId }.toSet()

  /** Adds [module]'s sample source (or [source]) for debug/[abi]. */
  private fun NativeWorkspaceImpl.add(
    p: SampleProject, module: String, abi: String = "arm64-v8a", switches: CidrCompilerSwitches = p.switches(),
    source: String = if (module == "app") CPP else C, compiler: String = if (module == "app") "ndk/bin/clang++" else "ndk/bin/clang"
  ) {
    // setModule picks the module that later addSource, addAdditionalFile or clearConfig calls
    // apply to; add sets it every time, so adds for different modules can be mixed in one sync
    // block.
    setModule(module)
    // The variant is always debug, and the module dir is the working dir.
    addSource(VariantAbi("debug", abi), p.file(source), p.file(compiler), p.file(module), switches)
  }

  /**
   * Splits on single spaces with no quoting: "-x c" gives the two switches -x and c.
   */
  private fun raw(s: String) = CidrCompilerSwitches(s.split(" "))

  @Test
  fun `sync of the sample gives one configuration per module with its sources, compiler and native root`() {
    val p = SampleProject()
    val balloons = Notifications.Bus.shown.size
    p.sync()
    val sources = p.configs().associate { c ->
      c.uniqueId to c.sources.map { val kind = c.getDeclaredLanguageKind(it)!!; Triple(it, kind, c.getCompilerSettings(kind, it).compilerExecutable) }
    }
    assertEquals(mapOf(
      "app | debug | arm64-v8a" to listOf(Triple(p.vf(CPP), CLanguageKind.CPP, p.file("ndk/bin/clang++"))),
      "lib | debug | arm64-v8a" to listOf(Triple(p.vf(C), CLanguageKind.C, p.file("ndk/bin/clang")))), sources)
    // app's root model must list exactly app/src/main/cpp as a native source folder.
    val app = p.models.getModifiableRootModel(p.models.findIdeModule("app")!!)
    assertEquals(listOf(VfsUtil.fileToUrl(p.file("app/src/main/cpp"))),
      app.contentEntries.flatMap { it.getSourceFolders(NativeSourceRootType) }.map { it.url })
    assertEquals(balloons, Notifications.Bus.shown.size)
  }

  @Test
  fun `same file with other switches gets a second configuration whose variant reads back without the differentiator`() {
    val p = SampleProject()
    // The two adds differ only in switches, so the second needs a configuration of its own.
    p.sync { add(p, "app"); add(p, "app", switches = p.switches("-x", "c")) }
    assertEquals(setOf("app | debug | arm64-v8a", "app | debug | arm64-v8a (2)"), p.ids())
    val second = p.configs().single { it.uniqueId.endsWith(" (2)") }
    // The " (2)" suffix only tells ids apart; reading the variant back must still give app, debug,
    // arm64-v8a.
    assertEquals(ModuleVariantAbi("app", "debug", "arm64-v8a"), second.getModuleVariantAbi())
    assertEquals(CLanguageKind.C, second.getDeclaredLanguageKind(p.vf(CPP)), "-x c makes a .cpp file C")
  }

  @Test
  fun `a missing source is skipped and missing compilers give one error balloon`() {
    val p = SampleProject()
    val balloons = Notifications.Bus.shown.size
    p.sync {
      // missing.cpp is never written, so only native-lib.cpp can reach a configuration.
      add(p, "app"); add(p, "app", source = "app/src/main/cpp/missing.cpp")
      // Both lib adds name a compiler that does not exist, one for each ABI.
      add(p, "lib", compiler = "ndk/bin/gcc-4.9"); add(p, "lib", "x86_64", compiler = "ndk/bin/gcc-4.9")
    }
    // C still appears, so a missing compiler is reported without its source being dropped.
    assertEquals(setOf(p.vf(CPP), p.vf(C)), p.configs().flatMap { it.sources }.toSet())
    val shown = Notifications.Bus.shown.drop(balloons)
    // Exactly one balloon, an error, covers both missing compilers; the missing source adds none.
    assertEquals(listOf(NotificationType.ERROR), shown.map { it.type })
    assertEquals(2, shown.single().content.lines().size)
  }

  @Test
  fun `stale configurations go on the next sync and clearConfig removes only the current module's filtered ABIs`() {
    val p = SampleProject()
    // Four configurations: two ABIs for each module.
    p.sync { for (m in listOf("app", "lib")) for (abi in listOf("arm64-v8a", "x86_64")) add(p, m, abi) }
    // This sync leaves out lib x86_64, so that configuration is stale and goes.
    p.sync { add(p, "app"); add(p, "app", "x86_64"); add(p, "lib") }
    assertEquals(setOf("app | debug | arm64-v8a", "app | debug | x86_64", "lib | debug | arm64-v8a"), p.ids())
    // With stale removal off, a sync that adds nothing keeps what exists, and only clearConfig
    // removes anything.
    p.sync(NativeWorkspaceImpl(p.project, p.models, removeStaleConfigurations = false)) {
      setModule("app")
      // The filter applies only to app: lib arm64-v8a matches the ABI but is kept.
      clearConfig { it.abi == "arm64-v8a" }
    }
    assertEquals(setOf("app | debug | x86_64", "lib | debug | arm64-v8a"), p.ids())
  }

  @Test
  fun `a client that is not first party drops a configuration without a linux-android target or an existing sysroot`() {
    val p = SampleProject()
    // An EXTERNAL client checks target and sysroot, with --sysroot resolved against the working
    // dir app.
    p.sync(NativeWorkspaceImpl(p.project, p.models, clientType = NativeWorkspaceClientType.EXTERNAL)) {
      // Kept: the target is linux-android and ../ndk/sysroot exists.
      add(p, "app", "arm64-v8a", raw("--target=aarch64-none-linux-android24 --sysroot=../ndk/sysroot"))
      // Dropped: there is no --target.
      add(p, "app", "x86_64", raw("--sysroot=../ndk/sysroot"))
      // The target contains linux-android, so what drops this one is the sysroot that does not
      // exist.
      add(p, "app", "armeabi-v7a", raw("--target=armv7a-none-linux-androideabi24 --sysroot=../ndk/missing"))
    }
    assertEquals(setOf("app | debug | arm64-v8a"), p.ids())
  }

  @Test
  fun `provider from plugin xml answers settings by ABI, header dirs, both modules' additional files and the view filter`() {
    val p = SampleProject()
    val provider = p.plugin.nativeWorkspaceProvider
    val (app, lib) = listOf("app", "lib").map { p.models.findIdeModule(it)!! }
    val extras = listOf("app", "lib").map { p.file("$it/extra/extra.h").apply { parentFile.mkdirs(); createNewFile() } }
    p.sync {
      add(p, "app"); add(p, "app", "x86_64")
      // Each additional file goes to the module last set by add, so extras[0] belongs to app and
      // extras[1] to lib; excluding its dir does not remove it from getAdditionalNativeFiles.
      addAdditionalFile(extras[0]); addExcludeDirs(listOf(extras[0].parentFile))
      add(p, "lib")
      addAdditionalFile(extras[1]); addExcludeDirs(listOf(extras[1].parentFile))
    }
    fun setting(module: String, kind: NativeLanguageKind, exe: String, source: String) = NativeCompilerSetting(
      ModuleVariantAbi(module, "debug", "arm64-v8a"), kind, p.file(exe), p.file(module),
      p.switches().getList(CidrCompilerSwitches.Format.RAW), p.vf(source))
    // The filter keeps only arm64-v8a, so app's x86_64 setting is left out.
    assertEquals(setOf(setting("app", NativeLanguageKind.CPP, "ndk/bin/clang++", CPP), setting("lib", NativeLanguageKind.C, "ndk/bin/clang", C)),
      provider.getCompilerSettings(p.project) { it.abiName == "arm64-v8a" }.toList().toSet())
    assertEquals(setOf(NativeHeaderDir(p.file("ndk/sysroot/usr/include"))),
      provider.getNativeHeaderDirs(p.project, ModuleVariantAbi("app", "debug", "x86_64")))
    assertEquals(setOf(p.vf("app/extra/extra.h")), provider.getAdditionalNativeFiles(app))
    assertEquals(setOf(p.vf("lib/extra/extra.h")), provider.getAdditionalNativeFiles(lib))
    // app/src/main is shown because it holds the cpp dir; a Kotlin file is not.
    assertTrue(provider.shouldShowInProjectView(app, p.file("app/src/main")), "a dir holding a native file")
    assertFalse(provider.shouldShowInProjectView(app, p.file("app/src/main/java/com/example/Util.kt")))
  }

  @Test
  fun `mergeSourceRoots drops nested dirs and never merges into or over a barrier`() {
    fun merge(dirs: List<String>, barriers: List<String>) =
      dirs.map { Path("/p/$it") }.mergeSourceRoots(barriers.map { Path("/p/$it") }).toSet()
    fun paths(vararg dirs: String): Set<Path> = dirs.map { Path("/p/$it") }.toSet()
    // a/x/deep lies under a/x; a/x and a/y merge into a, which stops there because its parent /p
    // (where "" resolves) is a barrier.
    assertEquals(paths("a", "b"), merge(listOf("a/x", "a/y", "a/x/deep", "b"), listOf("")), "into a, not into the barrier /p")
    // a would cover the barrier a/z, so a/x and a/y stay apart.
    assertEquals(paths("a/x", "a/y"), merge(listOf("a/x", "a/y"), listOf("a/z")), "not over the barrier a/z")
  }

  @Test
  fun `header dirs come from -I, -isystem and --sysroot against the working dir, and jni h is found`() {
    val p = SampleProject()
    // With working dir app, -Iinc gives app/inc, -isystem keeps its absolute path, and
    // --sysroot=../ndk/sysroot gives ndk/sysroot/usr/include.
    p.sync { add(p, "app", switches = raw("--target=aarch64-none-linux-android24 -Iinc -isystem ${p.root}/sys --sysroot=../ndk/sysroot")) }
    val cache = NativeHeaderDirCache.getInstance(p.project)
    assertEquals(listOf("app/inc", "sys", "ndk/sysroot/usr/include").map { NativeHeaderDir(p.file(it)) }.toSet(),
      cache.getNativeHeaderDirs(ModuleVariantAbi("app", "debug", "arm64-v8a")))
    assertEquals(listOf(p.vf("ndk/sysroot/usr/include/jni.h")), cache.jniHeaders)
  }
}
