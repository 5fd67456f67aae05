/*
 * Tracks the absolute, normalized paths of marked native files and lets the project view show a
 * file, or a directory, only when some marked path lies at or under it. Callers clear the set,
 * mark files, and then call `refreshProjectViewIfNeeded`, which refreshes the view only when the
 * marked set differs from the one last shown.
 */
package com.android.tools.ndk.sync

import com.intellij.ide.projectView.ProjectView
import com.intellij.openapi.components.Service
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import java.io.File
import java.nio.file.Path

/** Which native files (and the directories holding them) the project view shows. */
@Service(Service.Level.PROJECT)
class NativeProjectFileFilterService(private val project: Project) {
  private var marked = HashSet<Path>()
  private var shownMarks = emptySet<Path>()

  fun clear(approximateCount: Int) {
    // The count only sizes the new set, and earlier marks are dropped.
    marked = HashSet(approximateCount)
  }

  fun markProjectFile(file: File) {
    marked.add(file.toPath().toAbsolutePath().normalize())
  }

  fun refreshProjectViewIfNeeded() {
    if (marked == shownMarks) return
    // Takes a copy so that later marks cannot change what counts as shown.
    shownMarks = marked.toSet()
    ProjectView.getInstance(project).refresh()
  }

  fun shouldShowInProjectView(module: Module, file: File): Boolean {
    val path = file.toPath().toAbsolutePath().normalize()
    // With `/p/app/a.cpp` marked, `/p/app` and the file itself pass but `/p/lib` does not, and
    // each call scans every mark.
    return marked.any { it.startsWith(path) }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): NativeProjectFileFilterService = project.getService(NativeProjectFileFilterService::class.java)
  }
}
