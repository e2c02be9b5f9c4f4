/*
 * Shows a stone's diary as a scrolling list. Display texts are read from string resources into
 * DiaryTexts, which goes with the stone and the optional from/to bounds to diary to build the
 * entries. The result is cached across recompositions and laid out inside SubScreen, titled with
 * the stone's name. Each entry shows a day header, its main text, event lines and notes.
 */
package app.evravik.ui.diary

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.evravik.R
import app.evravik.domain.model.Stone
import app.evravik.domain.usecase.DiaryTexts
import app.evravik.domain.usecase.diary
import app.evravik.ui.SubScreen

@Composable
fun DiaryScreen(
    stone: Stone,
    from: Long?,
    to: Long?,
    onBack: () -> Unit,
) {
    // Resource strings are read here because diary takes plain text, not a Context. events
    // maps each event key to its display text.
    val texts = DiaryTexts(
        common = stringResource(R.string.diary_common),
        first = stringResource(R.string.diary_first),
        variants = stringArrayResource(R.array.diary_variants),
        waiting = stringResource(R.string.diary_waiting),
        unlocked = stringResource(R.string.diary_unlocked),
        events = mapOf(
            "watered" to stringResource(R.string.diary_ev_watered),
            "covered" to stringResource(R.string.diary_ev_covered),
            "brushed" to stringResource(R.string.diary_ev_brushed),
            "checkup" to stringResource(R.string.diary_ev_checkup),
            "stare_won" to stringResource(R.string.diary_ev_stare_won),
            "stare_lost" to stringResource(R.string.diary_ev_stare_lost),
            "stick" to stringResource(R.string.diary_ev_stick),
            "hide" to stringResource(R.string.diary_ev_hide),
        ),
    )
    // Entries are rebuilt only when the stone id, its event count, the common text or either bound
    // changes; other changes to the stone keep the cached list.
    val entries = androidx.compose.runtime.remember(
        stone.id, stone.events.size, texts.common, from, to,
    ) { diary(stone, texts, from, to) }
    // Created once and kept; MEDIUM gives the locale's medium-length date style.
    val dateFmt = androidx.compose.runtime.remember {
        java.time.format.DateTimeFormatter.ofLocalizedDate(java.time.format.FormatStyle.MEDIUM)
    }

    // The title is the diary title and the stone name joined by a middle dot.
    SubScreen(
        title = stringResource(R.string.diary_title) + " · " + stone.name,
        onBack = onBack,
    ) {
        LazyColumn(Modifier.fillMaxWidth()) {
            items(entries) { e ->
                Column(Modifier.padding(vertical = 10.dp)) {
                    // The diary_day format gets the day number first, then the formatted date.
                    Text(
                        stringResource(R.string.diary_day, e.day, e.date.format(dateFmt)),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Text(e.text, style = MaterialTheme.typography.titleMedium)
                    // Event texts come from diary, one line each, under the main text.
                    e.events.forEach {
                        Text(it, Modifier.padding(top = 2.dp),
                            style = MaterialTheme.typography.bodyMedium)
                    }
                    // Each note is wrapped in the diary_note format and drawn in the muted colour.
                    e.notes.forEach {
                        Text(
                            stringResource(R.string.diary_note, it),
                            Modifier.padding(top = 2.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                // Sits inside items, so a divider follows every entry, the last one included.
                HorizontalDivider()
            }
        }
    }
}
