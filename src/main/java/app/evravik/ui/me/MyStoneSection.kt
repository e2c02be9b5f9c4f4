/*
 * Builds the composable column content for a "my stone" section, with every input captured once
 * through the constructor. The content shows a title, a stone picker, and rows for papers,
 * checkup, the stone chain, sharing, optional handover and widget pinning, plus a pile row. Taps
 * go to the captured callbacks, except pile, which only writes to the shared confirmPile state
 * that the caller owns.
 */
package app.evravik.ui.me

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.evravik.R
import app.evravik.domain.model.AppData
import app.evravik.domain.model.Stone
import app.evravik.domain.usecase.SecretRules
import app.evravik.ui.NavRow
import app.evravik.ui.share.ShareCard
import app.evravik.ui.stone.Chain
import app.evravik.widget.StoneWidget

internal class MyStoneSection(
    private val data: AppData,
    private val stone: Stone,
    private val onSelectStone: (String) -> Unit,
    private val onPapers: () -> Unit,
    private val onCheckup: () -> Unit,
    private val context: Context,
    private val serverActive: Boolean,
    private val onHandover: () -> Unit,
    private val confirmPile: MutableState<Boolean>,
) {
    /**
     * The lambda is created once per instance, but Compose runs it on every recomposition. The
     * remember calls inside it therefore keep their values across recompositions at this call
     * site.
     */
    val content: @Composable ColumnScope.() -> Unit = {
        val title = stringResource(R.string.menu_my_stone)
        val titleMedium = MaterialTheme.typography.titleMedium
        val primary = MaterialTheme.colorScheme.primary
        Text(text = title, modifier = Modifier.padding(top = 14.dp, bottom = 6.dp), color = primary, style = titleMedium)
        StonePicker(data, stone, onSelectStone)
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        NavRow(stringResource(R.string.papers_title), stringResource(R.string.me_papers_detail), false, false, onPapers)
        NavRow(stringResource(R.string.checkup_title), null, false, false, onCheckup)
        Chain(stone)
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        val shareLabel = stringResource(R.string.share)
        val onShare = {
            ShareCard.share(context, stone)
        }
        NavRow(shareLabel, null, false, false, onShare)
        if (serverActive) {
            // With serverActive false, neither the handover row nor the hint appears. When it is
            // true, SecretRules.canPass on the stone's secret chooses the row if it passes and
            // SecretHint otherwise.
            if (SecretRules.canPass(stone.secret)) {
                NavRow(stringResource(R.string.handover_open), null, false, false, onHandover)
            } else {
                SecretHint(stone.secret!!)
            }
        }
        val pinSupported = remember { StoneWidget.pinSupported(context) }
        val showManual = remember { mutableStateOf(false) }
        val pinLabel = stringResource(R.string.widget_pin)
        val pinDetail = stringResource(if (pinSupported && !showManual.value) R.string.widget_pin_detail else R.string.widget_pin_manual)
        val onWidgetPin = {
            // Show the manual instructions when pinning is unsupported or the request was refused
            if (!pinSupported || !StoneWidget.requestPin(context, stone.id, stone.seed)) {
                // Nothing shown resets this flag, so the detail text stays on the manual variant
                // afterwards. For example, if pinSupported is true but requestPin returns false,
                // the detail switches from widget_pin_detail to widget_pin_manual.
                showManual.value = true
            }
        }
        NavRow(pinLabel, pinDetail, false, false, onWidgetPin)
        if (SecretRules.canPile(stone.secret)) {
            val pileLabel = stringResource(R.string.pile_put)
            // The tap only raises confirmPile; the pile action is left to whoever observes that
            // state.
            val onPile = {
                confirmPile.value = true
            }
            NavRow(pileLabel, null, true, false, onPile)
        }
        Spacer(Modifier.height(4.dp))
    }
}
