// Stand-in for the IDE's Gradle plug-in constants.
package org.jetbrains.plugins.gradle.util

import com.intellij.openapi.externalSystem.util.ProjectSystemId

object GradleConstants {
  @JvmField
  val SYSTEM_ID = ProjectSystemId("GRADLE")
}
