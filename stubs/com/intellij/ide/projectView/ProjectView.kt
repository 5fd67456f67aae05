// Stand-in for the IDE platform's project view: nothing is drawn, so a refresh has nothing to do.
package com.intellij.ide.projectView

import com.intellij.openapi.project.Project

class ProjectView private constructor(private val project: Project) {
  fun refresh() {}

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ProjectView = project.getService(ProjectView::class.java)
  }
}
