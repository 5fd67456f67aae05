package com.android.tools.ndk.configuration

import com.android.tools.idea.gradle.project.model.VariantAbi
import com.android.tools.idea.ndk.ModuleVariantAbi
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.containers.MultiMap
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCVariant
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfoCache.Message
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import java.io.File
import java.nio.file.Path

private val differentiator = Regex(""" \(\d+\)$""")

/** The module, variant and ABI a configuration was made for; null when it was not made by the sync. */
fun OCResolveConfiguration.getModuleVariantAbi(): ModuleVariantAbi? =
  variant?.toVariantAbi()?.let { ModuleVariantAbi(name, it.variant, it.abi) }

/** Reads back the variant written as [variant name, ABI with its differentiator]. */
fun OCVariant.toVariantAbi(): VariantAbi? =
  if (names.size != 2) null else VariantAbi(names[0], names[1].replace(differentiator, ""))

fun cxxCompilerKindFromExeFilename(exe: File): OCCompilerKind? = when {
  "clang" in exe.name -> OCCompilerKind.CLANG
  "gcc" in exe.name || "g++" in exe.name -> OCCompilerKind.GCC
  else -> null
}

/** The language of [file]: from `-x`, else `.c` is C and anything else C++. */
fun cxxLanguageKind(file: File, switches: List<String>): OCLanguageKind = when (switches.switchValues("-x").lastOrNull()) {
  "c" -> CLanguageKind.C
  "c++" -> CLanguageKind.CPP
  else -> if (file.extension == "c") CLanguageKind.C else CLanguageKind.CPP
}

/** True with an Android `--target` and a `--sysroot` that exists (relative paths against [workingDir]). */
fun List<String>.isValidNdkConfiguration(workingDir: Path): Boolean =
  switchValues("--target").any { it.contains("-linux-android") } &&
    switchValues("--sysroot").any { workingDir.resolve(it).toFile().isDirectory }

/** Gives each configuration's per-language defaults the settings of its exemplar file (config id, language, file). */
fun establishResolveConfigurationDefaults(project: Project, exemplars: List<Triple<String, OCLanguageKind, VirtualFile>>) {
  val workspace = OCWorkspace.getInstance(project)
  for ((id, kind, file) in exemplars) {
    val config = workspace.getConfigurationById(id) ?: continue
    config.languageDefaults[kind] = config.getCompilerSettings(kind, file)
  }
}

/** One notification listing the messages of [type]; none when there are none. */
fun <K> showMessagesBalloon(project: Project, type: Message.Type, notificationType: NotificationType, messages: MultiMap<K, Message>) {
  val texts = messages.values().filter { it.type == type }.map { it.text }
  if (texts.isEmpty()) return
  Notifications.Bus.notify(Notification("C/C++ configuration", "C/C++ configuration ${type.name.lowercase()}s", texts.joinToString("\n"), notificationType), project)
}

/** The values of [flag] in these switches, written `-Ifoo`, `-I foo` or `--sysroot=foo`. */
internal fun List<String>.switchValues(flag: String): List<String> = indices.mapNotNull { i ->
  val switch = this[i]
  when {
    switch == flag -> getOrNull(i + 1)
    switch.startsWith("$flag=") -> switch.substring(flag.length + 1)
    !flag.startsWith("--") && switch.startsWith(flag) -> switch.substring(flag.length)
    else -> null
  }
}
