// Stand-in for the IDE platform's file utilities.
package com.intellij.openapi.util.io

import com.intellij.openapi.vfs.VfsUtil
import java.io.File

object FileUtil {
  @JvmStatic
  fun isAncestor(ancestor: File, file: File, strict: Boolean) = VfsUtil.isAncestor(ancestor, file, strict)
}
