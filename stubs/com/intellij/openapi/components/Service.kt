// Stand-in for the IDE platform's light service annotation.
package com.intellij.openapi.components

annotation class Service(vararg val value: Level) {
  enum class Level { PROJECT }
}
