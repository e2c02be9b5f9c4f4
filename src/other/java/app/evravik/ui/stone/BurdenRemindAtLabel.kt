/*
 * Renders the reminder row's label by reading the shared reminder timestamp and showing it
 * formatted inside the burden_remind_at string, or showing burden_remind when no time is set.
 * Because remindAt.value is read during invoke, Compose ties this label to that state, so a new
 * timestamp set elsewhere recomposes it.
 */
package app.evravik.ui.stone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import app.evravik.R
import java.text.DateFormat
import java.util.Date

/**
 * Holds the shared reminder state and the date formatter used on every invocation; the class keeps
 * no other state of its own.
 */
internal class BurdenRemindAtLabel(
  private val remindAt: MutableState<Long?>,
  private val format: DateFormat
) : Function3<RowScope, Composer, Int, Unit> {
      override fun invoke(
          scope: RowScope,
          composer: Composer,
          changed: Int,
      ) {
        // The body is bypassed when the changed flags masked by 0x11 equal 16 and the composer
        // reports skipping; skipToGroupEnd keeps the earlier output in place.
        if (changed and 0x11 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1649632415,
                changed,
                -1,
                "app.evravik.ui.stone.BurdenDialog.<anonymous>.<anonymous>.<anonymous> (Burden.kt:417)"
            )
        }
        // Read once, so the null check and the formatting below use the same value even if the
        // state changes meanwhile.
        val remindAtValue = remindAt.value
        composer.startReplaceGroup(2123380168)
        val remindAtText =
            remindAtValue?.let {
                // The timestamp is treated as epoch milliseconds and passed through the injected
                // DateFormat, so its locale and zone decide the shown text.
                stringResource(R.string.burden_remind_at, arrayOf(format.format(Date(it))), composer, 0)
            }
        composer.endReplaceGroup()
        // Falls back to the plain label when no reminder time is set
        composer.startReplaceGroup(2123379900)
        val text = remindAtText ?: stringResource(R.string.burden_remind, composer, 0)
        composer.endReplaceGroup()
        Text(text, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
          // Closes the trace section opened above; both ends test isTraceInProgress, so they stay
          // paired.
          if (isTraceInProgress()) {
              traceEventEnd()
          }
    }
}
