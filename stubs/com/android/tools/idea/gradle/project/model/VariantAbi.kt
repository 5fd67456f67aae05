// Stand-in for the Android plug-in's variant and ABI pair.
package com.android.tools.idea.gradle.project.model

data class VariantAbi(val variant: String, val abi: String)
