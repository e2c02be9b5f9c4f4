/*
 * Shows a catalogue of stone kinds as a lazy grid, split into sections by KindGroup, and replaces
 * it with a full-screen detail view when a kind is opened. The open kind lives only as its id in
 * saveable state, so it survives recreation. The back row closes the detail view first and calls
 * onBack only from the grid. Names and descriptions come from string arrays indexed by the kind's
 * ordinal. Confirming in the detail view passes the kind and its showcaseSeed to onPick.
 */
package app.evravik.ui.adopt

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.evravik.R
import app.evravik.domain.stone.KindGroup
import app.evravik.domain.stone.StoneKind
import app.evravik.domain.stone.showcaseSeed
import app.evravik.ui.ScreenPadding
import app.evravik.ui.stone.CharacterCard
import app.evravik.ui.stone.KindAgeLines
import app.evravik.ui.stone.LiveStone

/**
 * Cuts text at the earliest of several sentence endings, keeping the punctuation but not the
 * following space. For example, in "Calm! Quiet. Old", "! " gives 4+1=5 and ". " gives 11+1=12.
 * The smaller end is 5, so the result is "Calm!".
 */
fun firstSentence(text: String): String {
    val ends = listOf(". ", "。", "! ", "? ").mapNotNull { delim ->
        text.indexOf(delim).takeIf { it >= 0 }?.let { it + delim.trimEnd().length }
    }
    // With no delimiter found, minOrNull is null and the whole text comes back unchanged,
    // including an empty string.
    return ends.minOrNull()?.let { text.substring(0, it) } ?: text
}

/**
 * Каталог видов: сетка секций по группам режима + полноэкранная карточка.
 * [header] — необязательный слот в начале сетки; null — без него.
 */
@Composable
fun KindGallery(
    actionRes: Int,
    variant: String,
    onPick: (StoneKind, Long) -> Unit,
    onBack: (() -> Unit)?,     // null — в каталоге без кнопки «назад»
    header: (@Composable () -> Unit)? = null,
) {
    // Holds the id string, which rememberSaveable can store across recreation; null means the grid
    // is shown.
    val openKindId = rememberSaveable { mutableStateOf<String?>(null) }
    val names = stringArrayResource(R.array.kind_names)
    val descs = stringArrayResource(R.array.kind_descs)
    val groups = stringArrayResource(R.array.kind_groups)
    // Recomputed on every recomposition from the saved id, so setting openKindId alone switches
    // between grid and detail.
    val open = openKindId.value?.let { StoneKind.of(it) }

    Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = ScreenPadding),
    ) {
        // в карточке «назад» закрывает её, в каталоге — onBack
        val backHandler = if (open != null) {{ openKindId.value = null }} else onBack
        // The row keeps a fixed 48dp height even without a button, so the content below stays at
        // the same position in both modes.
        Row(
            Modifier.padding(top = 4.dp).height(48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (backHandler != null) {
                TextButton(onClick = backHandler, contentPadding = PaddingValues(0.dp)) {}
            }
        }

        if (open == null) {
            // Adaptive fits as many columns of at least 150dp as the width allows. For example,
            // 330dp with 12dp spacing gives (330+12)/(150+12)=2 columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(150.dp),
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A full-width slot is emitted even when header is null; it then just renders
                // nothing.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    header?.invoke()
                }
                // Sections follow the declaration order of KindGroup.entries. Lazy grid keys must
                // be unique across all items, so group keys carry a "g-" prefix, unlike the plain
                // kind ids below.
                KindGroup.entries.forEach { group ->
                    item(
                        key = "g-${group.name}",
                        span = { GridItemSpan(maxLineSpan) },
                    ) { GroupHeader(groups, group) }
                    // filter keeps catalogue order within a group; a group with no kinds still
                    // gets its header.
                    val groupKinds =
                        StoneKind.catalog.filter { it.group == group }
                    // Keyed by kind id, so each item's state stays with its kind rather than its
                    // position.
                    items(groupKinds.size, key = { groupKinds[it].id }) { i ->
                        KindItem(
                            groupKinds,
                            openKindId,
                            variant,
                            names,
                            descs,
                            i,
                        )
                    }
                }
                item(span = { GridItemSpan(maxLineSpan) }) {
                }
            }
        } else {
            // Both arrays are read by ordinal, so their order must match StoneKind's declaration
            // order. An array shorter than the enum throws here.
            Detail(
                kind = open,
                title = names[open.ordinal],
                description = descs[open.ordinal],
                variant = variant,
                actionRes = actionRes,
            ) { onPick(open, showcaseSeed(open)) }
        }
    }
}

/**
 * A ColumnScope receiver lets weight(1f) take the height left under the back row, so the scroll
 * area is bounded.
 */
@Composable
private fun ColumnScope.Detail(
    kind: StoneKind,
    title: String,
    description: String,
    variant: String,
    actionRes: Int,
    onAction: () -> Unit,
) {
    Column(
        Modifier.weight(1f).verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            title,
            style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.fillMaxWidth(),
        )
        // живой камешек вида
        LiveStone(
            seed = showcaseSeed(kind),
            eye = variant,
            modifier = Modifier.fillMaxWidth().height(260.dp),
            kind = kind.id,
        )
        KindAgeLines(kind.id, Modifier.fillMaxWidth(), textAlign = TextAlign.Start)
        CharacterCard(
            kind = kind.id,
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        )
        Text(
            description,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Start,
            modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp),
        )
        // The button label comes from the caller through actionRes, so one screen serves different
        // pick actions.
        Button(onClick = onAction, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(actionRes))
        }
        // Leaves room under the button at the end of the scroll.
        Spacer(Modifier.height(24.dp))
    }
}

/** A grid cell: the kind's stone, name and first sentence; a tap opens its detail view. */
@Composable
private fun KindItem(
    kinds: List<StoneKind>,
    openKindId: MutableState<String?>,
    variant: String,
    names: Array<String>,
    descs: Array<String>,
    i: Int,
) {
    val kind = kinds[i]
    Column(Modifier.fillMaxWidth().clickable { openKindId.value = kind.id }) {
        LiveStone(
            seed = showcaseSeed(kind),
            eye = variant,
            modifier = Modifier.fillMaxWidth().height(110.dp),
            interactive = false,
            kind = kind.id,
        )
        Text(names[kind.ordinal], style = MaterialTheme.typography.titleSmall)
        Text(
            firstSentence(descs[kind.ordinal]),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** A section title, read from the group names by the group's ordinal. */
@Composable
private fun GroupHeader(groups: Array<String>, group: KindGroup) {
    Text(groups[group.ordinal], style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
}
