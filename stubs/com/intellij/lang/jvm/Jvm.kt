// Stand-in for the IDE platform's JVM element model: modifiers and their owners.
package com.intellij.lang.jvm

enum class JvmModifier { PUBLIC, PRIVATE, STATIC, NATIVE }

interface JvmModifiersOwner {
  fun hasModifier(modifier: JvmModifier): Boolean
}

interface JvmMethod : JvmModifiersOwner
