// Stand-in for the IDE platform's project: project services, user data and the base path.
package com.intellij.openapi.project

import com.intellij.openapi.util.UserDataHolderBase

open class Project(val name: String, val basePath: String?) : UserDataHolderBase() {
  private val services = HashMap<Class<*>, Any>()

  /** One instance per service class, made through its constructor taking the project. */
  @Suppress("UNCHECKED_CAST")
  fun <T> getService(serviceClass: Class<T>): T = synchronized(services) {
    services[serviceClass] ?: serviceClass.getDeclaredConstructor(Project::class.java)
      .apply { isAccessible = true }
      .newInstance(this)
      .also { services[serviceClass] = it as Any }
  } as T

  override fun toString() = "Project($name)"
}
