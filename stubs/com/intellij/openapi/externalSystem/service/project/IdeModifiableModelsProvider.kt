// Stand-in for the IDE platform's modifiable project model used by build-system sync: modules and their roots, applied on commit.
package com.intellij.openapi.externalSystem.service.project

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ContentEntry
import com.intellij.openapi.roots.ModifiableRootModel
import com.intellij.openapi.vfs.VirtualFile

class IdeModifiableModelsProvider(private val project: Project) {
  private val modules = LinkedHashMap<String, Module>()
  private val committed = HashMap<Module, List<ContentEntry>>()
  private val models = HashMap<Module, ModifiableRootModel>()

  /** Host side: the build system declares a module. */
  fun newModule(name: String) = Module(name, project).also { modules[name] = it }

  fun findIdeModule(name: String): Module? = modules[name]

  fun getModifiableRootModel(module: Module) = models.getOrPut(module) { ModifiableRootModel(committed[module].orEmpty()) }

  fun getSourceRoots(module: Module): List<VirtualFile> =
    getModifiableRootModel(module).contentEntries.flatMap { it.sourceFolders }.mapNotNull { it.file }

  fun commit() {
    models.forEach { (module, model) -> committed[module] = model.contentEntries }
    models.clear()
  }
}
