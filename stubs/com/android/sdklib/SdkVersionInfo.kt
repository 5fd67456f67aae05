// Stand-in for the maker's SDK utility: camel case to lower-case underscored words.
package com.android.sdklib

object SdkVersionInfo {
  @JvmStatic
  fun camelCaseToUnderlines(string: String): String =
    string.replace(Regex("(?<=[a-z0-9])(?=[A-Z])"), "_").lowercase()
}
