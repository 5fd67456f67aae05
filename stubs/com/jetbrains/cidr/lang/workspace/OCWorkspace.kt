// Stand-in for the C/C++ engine's workspace: resolve configurations per client with per-file and per-language compiler settings, edited through models applied on commit.
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

data class OCVariant(val names: List<String>)

class OCCompilerSettings {
  private var executable: File? = null
  private var workingDir: File? = null
  private var switches: CidrCompilerSwitches? = null

  val compilerExecutable get() = executable
  val compilerWorkingDir get() = workingDir
  val compilerSwitches get() = switches

  /**
   * The kind argument is dropped and cannot be read back, unlike CLion's compiler settings, which
   * keep the compiler kind.
   */
  fun setCompiler(kind: OCCompilerKind?, executable: File, workingDir: File) {
    this.executable = executable
    this.workingDir = workingDir
  }

  fun setCompilerSwitches(switches: CidrCompilerSwitches) {
    this.switches = switches
  }
}

class OCResolveConfiguration internal constructor(
  val uniqueId: String,
  val name: String,
  val variant: OCVariant?,
  internal val files: Map<VirtualFile, Pair<OCLanguageKind, OCCompilerSettings>>
) {
  /** Settings for files of a language that are not sources of this configuration, such as headers. */
  val languageDefaults = mutableMapOf<OCLanguageKind, OCCompilerSettings>()

  val sources: Collection<VirtualFile> get() = files.keys

  fun getDeclaredLanguageKind(file: VirtualFile): OCLanguageKind? = files[file]?.first

  fun getCompilerSettings(kind: OCLanguageKind, file: VirtualFile): OCCompilerSettings =
    files[file]?.second ?: languageDefaults[kind] ?: OCCompilerSettings()

  class ModifiableModel internal constructor(val uniqueId: String, val name: String, val variant: OCVariant?) {
    internal val files = LinkedHashMap<VirtualFile, Pair<OCLanguageKind, OCCompilerSettings>>()

    fun addSource(file: VirtualFile, kind: OCLanguageKind) = OCCompilerSettings().also { files[file] = kind to it }

    internal fun build() = OCResolveConfiguration(uniqueId, name, variant, files.toMap())
  }
}

class OCWorkspace private constructor(private val project: Project) {
  private val byClient = LinkedHashMap<String, List<OCResolveConfiguration>>()

  val configurations: List<OCResolveConfiguration> get() = byClient.values.flatten()

  fun getConfigurationById(id: String) = configurations.find { it.uniqueId == id }

  /** A model of [clientKey]'s configurations: the committed ones, or none when [clear]. */
  fun getModifiableModel(clientKey: String, clear: Boolean) =
    ModifiableModel(clientKey, if (clear) emptyList() else byClient[clientKey].orEmpty())

  inner class ModifiableModel(private val clientKey: String, committed: List<OCResolveConfiguration>) {
    private val configs = LinkedHashMap<String, OCResolveConfiguration.ModifiableModel>()

    init {
      for (c in committed) configs[c.uniqueId] = OCResolveConfiguration.ModifiableModel(c.uniqueId, c.name, c.variant).apply { files += c.files }
    }

    val configurations: List<OCResolveConfiguration.ModifiableModel> get() = configs.values.toList()

    fun getConfigurationById(id: String) = configs[id]

    fun addConfiguration(id: String, displayName: String, variant: OCVariant?) =
      OCResolveConfiguration.ModifiableModel(id, displayName, variant).also { configs[id] = it }

    fun removeConfiguration(config: OCResolveConfiguration.ModifiableModel) {
      configs.remove(config.uniqueId)
    }

    // Nothing is computed ahead of commit here.
    fun preCommit() {}

    fun commit() {
      byClient[clientKey] = configs.values.map { it.build() }
    }

    fun dispose() {}
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): OCWorkspace = project.getService(OCWorkspace::class.java)
  }
}

object OCLanguageKindCalculator {
  /** The kind a configuration declares for the file, else by its extension. */
  @JvmStatic
  fun calculateLanguageKindFast(file: PsiFile): OCLanguageKind =
    OCWorkspace.getInstance(file.project).configurations.firstNotNullOfOrNull { it.getDeclaredLanguageKind(file.virtualFile) }
      ?: if (file.name.endsWith(".c")) CLanguageKind.C else CLanguageKind.CPP
}
