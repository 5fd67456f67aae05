// Stand-in for the Android plug-in's native source and header root types.
package com.android.tools.idea.gradle.project.facet.ndk

import org.jetbrains.jps.model.module.JpsModuleSourceRootType

data object NativeSourceRootType : JpsModuleSourceRootType<Unit>

data object NativeHeaderRootType : JpsModuleSourceRootType<Unit>
