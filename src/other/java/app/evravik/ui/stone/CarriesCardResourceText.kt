/*
 * Shows one string resource as text inside a row, with the resource id fixed at construction. Any
 * label can be shown by passing its id, and no per-label logic exists here.
 */
package app.evravik.ui.stone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource

/**
 * resId must name a string resource; stringResource resolves it against the current configuration
 * on each run.
 */
internal class CarriesCardResourceText(private val resId: Int) : Function3<RowScope, Composer, Int, Unit> {
      override fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // Skips recomposition when the masked changed flags equal 16 and the composer is skipping.
        if (changed and 0x11 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1490992315,
                changed,
                -1,
                "app.evravik.ui.stone.CarriesCard.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Burden.kt:334)"
            )
        }
        // No arguments are formatted in, so the resource text is shown as stored.
        Text(stringResource(
                this.resId,
                composer,
                0
            ), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
          // Closes the trace section if one was opened.
          if (isTraceInProgress()) {
              traceEventEnd()
          }
    }
}
