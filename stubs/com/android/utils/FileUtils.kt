// Stand-in for the maker's common file utilities.
package com.android.utils

import java.io.File

object FileUtils {
  @JvmStatic
  fun isSameFile(a: File, b: File): Boolean = a.canonicalFile == b.canonicalFile
}
