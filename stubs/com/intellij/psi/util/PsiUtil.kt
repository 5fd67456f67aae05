// Stand-in for the IDE platform's PSI utilities: cached values with dependencies, tree walks and inheritance checks.
package com.intellij.psi.util

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.util.UserDataHolder
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiArrayType
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiType
import com.intellij.psi.search.GlobalSearchScope

/** A value and the stamps of what it depends on, taken when it was computed. */
class CachedValue<T> internal constructor(val value: T, private val dependencies: List<Any>) {
  private val stamps = dependencies.map(::stampOf)

  internal val isUpToDate get() = dependencies.map(::stampOf) == stamps

  private fun stampOf(dependency: Any): Long = when (dependency) {
    is PsiFile -> dependency.modificationStamp
    is ModificationTracker -> dependency.getModificationCount()
    else -> 0
  }
}

fun interface CachedValueProvider<T> {
  fun compute(): Result<T>?

  class Result<T>(val value: T, vararg dependencies: Any) {
    val dependencies = dependencies.toList()
  }
}

object CachedValuesManager {
  /** The value cached on [holder] under [key]; recomputed when a dependency's stamp changed. */
  @JvmStatic
  @Suppress("UNCHECKED_CAST")
  fun <T> getCachedValue(holder: UserDataHolder, key: Key<CachedValue<T>>, provider: CachedValueProvider<T>): T {
    holder.getUserData(key)?.takeIf { it.isUpToDate }?.let { return it.value }
    val result = provider.compute() ?: return null as T
    holder.putUserData(key, CachedValue(result.value, result.dependencies))
    return result.value
  }
}

object PsiTreeUtil {
  @JvmStatic
  fun <T : PsiElement> getParentOfType(element: PsiElement?, aClass: Class<T>, strict: Boolean = true): T? =
    generateSequence(if (strict) element?.parent else element) { it.parent }.firstOrNull { aClass.isInstance(it) }
      ?.let { aClass.cast(it) }

  @JvmStatic
  fun <T : PsiElement> findChildrenOfType(element: PsiElement?, aClass: Class<T>): Collection<T> =
    element?.walk()?.drop(1)?.filterIsInstance(aClass)?.toList() ?: emptyList()
}

object InheritanceUtil {
  /** True when [type] is, or derives from, the class [baseClassName]. */
  @JvmStatic
  fun isInheritor(type: PsiType?, baseClassName: String): Boolean = when (type) {
    is PsiClassType -> type.resolve()?.let { isInheritor(it, baseClassName) } ?: isJdkInheritor(type.canonicalText, baseClassName)
    is PsiArrayType -> baseClassName == "java.lang.Object"
    else -> false
  }

  @JvmStatic
  fun isInheritor(psiClass: PsiClass?, baseClassName: String): Boolean {
    val cls = psiClass ?: return false
    if (cls.qualifiedName == baseClassName) return true
    val superName = cls.superClassName ?: return baseClassName == "java.lang.Object"
    val superClass = JavaPsiFacade.getInstance(cls.project).findClass(superName, GlobalSearchScope.allScope(cls.project))
    return if (superClass != null) isInheritor(superClass, baseClassName) else isJdkInheritor(superName, baseClassName)
  }

  /** Classes outside the project come from the running JDK. */
  private fun isJdkInheritor(className: String, baseClassName: String): Boolean =
    try {
      Class.forName(baseClassName).isAssignableFrom(Class.forName(className))
    } catch (e: ClassNotFoundException) {
      false
    }
}
