/*
 * Draws the photo row's label as a photo mark followed by text. The text reads photo_label when
 * the stone already has a photo and photo_add otherwise. The choice rests only on whether
 * stone.photo is null, and the string is resolved through the composer on each composition.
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
import app.evravik.domain.model.Stone

/**
 * Keeps the Stone whose photo field picks the label; the RowScope argument is not used in the
 * body.
 */
internal class BurdenPhotoLabel(private val stone: Stone) : Function3<RowScope, Composer, Int, Unit> {
      override fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // The body is skipped when the masked changed flags equal 16 and the composer allows
        // skipping, so the previous mark and text are kept.
        if (changed and 0x11 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1802147179,
                changed,
                -1,
                "app.evravik.ui.stone.BurdenDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Burden.kt:428)"
            )
        }
        // The mark is emitted first, so it comes before the text in the row; the two leading
        // spaces in the text separate them.
        PhotoMark(null, composer, 0, 1)
        Text(
            "  " + stringResource(
                if (stone.photo != null) R.string.photo_label else R.string.photo_add,
                composer,
                0
            ),
            null,
            0L,
            0L,
            null,
            null,
            null,
            0L,
            null,
            null,
            0L,
            0,
            false,
            0,
            0,
            null,
            null,
            composer,
            0,
            0,
            131070
        )
        // Ends the trace section started above, under the same isTraceInProgress check.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
