/*
 * Renders a card title that reads burden_edit when a burden is supplied and burden_title when it
 * is null. Only the burden's nullness matters; none of its fields are read, and the text is
 * resolved on each composition.
 */
package app.evravik.ui.stone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import app.evravik.R
import app.evravik.domain.model.Burden

/**
 * A null burden is valid input and selects the burden_title text.
 */
internal class CarriesCardTitle(private val burden: Burden?) : Function3<RowScope, Composer, Int, Unit> {
      override fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // The body is skipped when the changed flags masked by 0x11 equal 16 and the composer is
        // skipping, so the previous title stays.
        if (changed and 0x11 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -984105892,
                changed,
                -1,
                "app.evravik.ui.stone.CarriesCard.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Burden.kt:333)"
            )
        }
        // The resource id is picked before lookup, so one Text call covers both cases.
        Text(stringResource(if (burden != null) R.string.burden_edit else R.string.burden_title, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
          if (isTraceInProgress()) {
              traceEventEnd()
          }
    }
}
