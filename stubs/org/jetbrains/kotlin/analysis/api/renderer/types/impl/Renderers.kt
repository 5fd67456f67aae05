// Stand-in for the Kotlin analysis API's type renderers (short names only).
package org.jetbrains.kotlin.analysis.api.renderer.types.impl

class KaTypeRenderer internal constructor()

object KaTypeRendererForSource {
  val WITH_SHORT_NAMES = KaTypeRenderer()
}
