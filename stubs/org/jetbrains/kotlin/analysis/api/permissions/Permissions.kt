// Stand-in for the Kotlin analysis API's permissions: analysis is always allowed here.
package org.jetbrains.kotlin.analysis.api.permissions

inline fun <T> allowAnalysisOnEdt(action: () -> T): T = action()
