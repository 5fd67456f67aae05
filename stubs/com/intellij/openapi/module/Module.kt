// Stand-in for the IDE platform's module: a named part of a project.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project

class Module(val name: String, val project: Project) {
  override fun toString() = name
}
