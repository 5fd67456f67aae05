// Stand-in for the IDE platform's project view: counts the refreshes it was asked for.
package com.intellij.ide.projectView

import com.intellij.openapi.project.Project

class ProjectView private constructor(private val project: Project) {
  var refreshCount = 0
    private set

  fun refresh() {
    refreshCount++
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ProjectView = project.getService(ProjectView::class.java)
  }
}
