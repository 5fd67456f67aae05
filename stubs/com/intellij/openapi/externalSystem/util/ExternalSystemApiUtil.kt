// Stand-in for the IDE platform's build-system integration helpers.
package com.intellij.openapi.externalSystem.util

import com.intellij.openapi.roots.ProjectModelExternalSource

class ProjectSystemId(val id: String)

object ExternalSystemApiUtil {
  @JvmStatic
  fun toExternalSource(systemId: ProjectSystemId) = ProjectModelExternalSource(systemId.id)
}
