// Stand-in for the Kotlin plug-in's mode switch: K2 when the system property idea.kotlin.plugin.use.k2 is "true".
package org.jetbrains.kotlin.idea.base.plugin

object KotlinPluginModeProvider {
  @JvmStatic
  fun isK2Mode() = System.getProperty("idea.kotlin.plugin.use.k2") == "true"
}
