/*
 * Draws a burden's plaque on a canvas that fills its parent. The plaque is centred with a radius
 * of half the smaller side, and burden.type is passed to drawContentPlaque. The draw lambda is
 * kept in a replace group and rebuilt only when the composer reports a new burden, so ordinary
 * recompositions reuse it.
 */
package app.evravik.ui.stone

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import app.evravik.domain.model.Burden

/**
 * Takes no row scope, unlike the label classes, so its skip check masks the flags with 0x3.
 */
internal class StonePlaqueCanvas(private val burden: Burden) : Function2<Composer, Int, Unit> {
      override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // Returns early, keeping the earlier canvas, when the masked flags equal 2 and the
        // composer is skipping.
        if (changed and 0x3 == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1571698429,
                changed,
                -1,
                "app.evravik.ui.stone.StonePlaques.<anonymous>.<anonymous>.<anonymous> (Burden.kt:238)"
            )
        }
        val modifier = Modifier.fillMaxSize()
        composer.startReplaceGroup(227447162)
        // The draw lambda is rebuilt whenever the burden changes
        val burdenChanged = composer.changed(burden)
        // Composer.Empty means nothing is stored yet in this slot, which forces the lambda to be
        // built even without a reported change.
        var onDraw = composer.rememberedValue()
        if (burdenChanged || onDraw === Composer.Empty) {
            // Example: on a 300 by 200 canvas the centre is (150, 100) and the radius is 100, half
            // of the minDimension of 200.
            onDraw = { canvas: DrawScope ->
                drawContentPlaque(canvas, burden.type, Offset(canvas.size.width / 2, canvas.size.height / 2), canvas.size.minDimension / 2)
            }
            composer.updateRememberedValue(onDraw)
        }
        composer.endReplaceGroup()
        // The remembered value comes back as Any?, so it is cast to the draw function type Canvas
        // takes.
        @Suppress("UNCHECKED_CAST")
        Canvas(modifier, onDraw as (DrawScope) -> Unit, composer, 6)
          if (isTraceInProgress()) {
              traceEventEnd()
          }
    }
}
