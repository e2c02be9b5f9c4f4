/*
 * Draws the voice row's label as a speaker mark followed by text. The text reads voice_label when
 * the stone has a voice recording and voice_add when stone.voice is null. No other field of the
 * stone is read, so only that nullness changes what is shown.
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
 * Captures the Stone at construction; the row scope passed to invoke goes unused.
 */
internal class BurdenVoiceLabel(private val stone: Stone) : Function3<RowScope, Composer, Int, Unit> {
      override fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // Returns early, keeping the earlier output, when the flags masked by 0x11 equal 16 and
        // the composer is skipping.
        if (changed and 0x11 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1690967948,
                changed,
                -1,
                "app.evravik.ui.stone.BurdenDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Burden.kt:434)"
            )
        }
        // Emitted before the text, so the speaker mark leads the row and the two spaces in the
        // string keep the label off it.
        SpeakerMark(null, composer, 0, 1)
        Text(
            "  " + stringResource(
                if (stone.voice != null) R.string.voice_label else R.string.voice_add,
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
        // Pairs with the traceEventStart call above.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
