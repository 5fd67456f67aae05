package com.android.tools.ndk.sync

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Native files of each module (by name) that lie outside its native source roots. */
@Service(Service.Level.PROJECT)
class AdditionalNativeFileService(project: Project) {
  val additionalNativeFiles: MutableMap<String, MutableSet<VirtualFile>> = mutableMapOf()

  companion object {
    @JvmStatic
    fun getInstance(project: Project): AdditionalNativeFileService = project.getService(AdditionalNativeFileService::class.java)
  }
}
