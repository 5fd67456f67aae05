// Stand-in for the Android plug-in's file helpers.
package com.android.tools.idea.util

import com.intellij.openapi.vfs.VirtualFile
import java.io.File

fun VirtualFile.toIoFile(): File = File(path)
