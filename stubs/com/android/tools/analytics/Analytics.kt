// Stand-in for the maker's usage tracker: logged events are kept in memory for the host to read.
package com.android.tools.analytics

import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import com.intellij.openapi.project.Project

object UsageTracker {
  val loggedEvents: MutableList<AndroidStudioEvent.Builder> = java.util.Collections.synchronizedList(mutableListOf())

  @JvmStatic
  fun log(event: AndroidStudioEvent.Builder) {
    loggedEvents += event
  }
}

object UsageTrackerUtils {
  @JvmStatic
  fun withProjectId(builder: AndroidStudioEvent.Builder, project: Project?): AndroidStudioEvent.Builder =
    project?.basePath?.let { builder.setProjectId(Integer.toHexString(it.hashCode())) } ?: builder
}
