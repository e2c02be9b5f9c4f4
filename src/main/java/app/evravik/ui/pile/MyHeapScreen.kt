/*
 * Draws the given stones as a heap, with a stage badge chosen from the stone count, filter chips
 * for burden types, a text list of matching burdens, a share button and a dialog for a tapped
 * stone. The filter and the tapped stone are local Compose state. A change to either recomposes
 * the screen, and a filter change also rebuilds the HeapItem list that the canvas and the shared
 * image both draw. The canvas reports taps by index, and that index is looked up in the same
 * stones list to pick the dialog's stone. A voice player created in the dialog is stopped and
 * released by the user or when the dialog leaves composition.
 */
package app.evravik.ui.pile

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.evravik.R
import app.evravik.data.local.StoneVoices
import app.evravik.domain.model.Stone
import app.evravik.domain.usecase.HeapStage
import app.evravik.domain.usecase.heapStage
import app.evravik.ui.FootnotedText
import app.evravik.ui.SubScreen
import app.evravik.ui.papers.Documents
import app.evravik.ui.stone.SecretText
import app.evravik.ui.stone.burdenHint
import app.evravik.ui.stone.burdenName
import app.evravik.ui.stone.rememberPhoto
import app.evravik.ui.theme.Gold

/** My heap: the carried burdens drawn as a pile. A filter row narrows the same heap by
 *  burden type; a tapped item shows its own burden, and the resting heap can be shared. */
@OptIn(ExperimentalLayoutApi::class)
@Composable fun MyHeapScreen(stones: List<Stone>, onBack: () -> Unit) {
    val ctx = LocalContext.current
    var filter by remember { mutableStateOf<String?>(null) }   // burden type, or null = all
    // The list is rebuilt only when stones or filter changes. It keeps one HeapItem per stone in
    // the same order, which is why a canvas index can be looked up directly in stones.
    val items = remember(stones, filter) {
        stones.map {
            val b = it.burden
            // A burden is kept only if no filter is set or its type matches the filter. For
            // example, with filter "worry", a stone whose burden type is "idea" still gets a
            // HeapItem, but with a null burden type.
            val bf = if (b != null && (filter == null || b.type == filter)) b else null
            // Photos and voices are marked only in the unfiltered heap ("all"); a filter narrows to burdens.
            HeapItem(it.seed, it.wornEye, it.kind, bf?.type, it.photo != null && filter == null, it.voice != null && filter == null)
        }
    }
    var shown by remember { mutableStateOf<Stone?>(null) }     // tapped item → its stored burden + photo
    // The stage depends only on the number of stones and is recomputed on every composition. NONE
    // hides both the badge and the share button.
    val stage = heapStage(stones.size)

    SubScreen(stringResource(R.string.heap_title), onBack) {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            if (stage != HeapStage.NONE) {
                Text(stringResource(stageBadge(stage)), color = Gold, style = MaterialTheme.typography.titleLarge)
                Text(stringResource(stageText(stage)), style = MaterialTheme.typography.bodyMedium)
            }
            // getOrNull turns an index outside stones into null, so no dialog opens. The second
            // tap argument is ignored.
            HeapCanvas(items, 0, Modifier.fillMaxWidth().height(320.dp), onItemTap = { i, _ -> shown = stones.getOrNull(i) })
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Tapping the selected type again shows the whole heap.
                listOf("memory", "idea", "task", "worry", "wish").forEach { g ->
                    FilterChip(selected = filter == g, onClick = { filter = if (filter == g) null else g },
                        label = { Text(stringResource(filterName(g))) })
                }
            }
            // Stones without a burden never match, because their type is null and f is not.
            filter?.let { f ->
                val shownStones = stones.filter { it.burden?.type == f }
                if (shownStones.isEmpty()) Text(stringResource(R.string.heap_filter_none), style = MaterialTheme.typography.bodySmall)
                // The non-null assertion holds because the filter above keeps only stones whose
                // burden is non-null.
                shownStones.forEach { Text("${it.name}: „${it.burden!!.text}“", modifier = Modifier.padding(vertical = 2.dp), style = MaterialTheme.typography.bodyMedium) }
            }
            Text(stringResource(R.string.heap_hint), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(vertical = 8.dp))
            if (stage != HeapStage.NONE) {
                // Shares an image of the resting heap with the heap title and the stage text.
                val pileTitle = stringResource(R.string.heap_title); val pileText = stringResource(stageText(stage))
                OutlinedButton(onClick = {
                    Documents.share(ctx, Documents.sceneImage(ctx, "mein-haufen.png", pileTitle, pileText) {
                        // Built from items, so the shared image reflects the current filter. Any
                        // item without an eye is drawn as "wobbly".
                        drawHeap(restingHeap(items.map { it.copy(eye = it.eye ?: "wobbly") }, 0), null, 0f)
                    }, "image/png", pileText)
                }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.heap_share)) }
            }
        }
    }
    // A tapped item shows only its own burden, photo and voice.
    shown?.let { s ->
        AlertDialog(onDismissRequest = { shown = null },
            title = { Text(s.name) },
            text = { Column {
                // A stone without a burden falls through to the "carries nothing" text.
                s.burden?.let { b ->
                    Text(stringResource(burdenName(b.type)), style = MaterialTheme.typography.titleSmall)
                    SecretText("„${b.text}“", b.type, MaterialTheme.typography.bodyLarge)
                    FootnotedText(stringResource(burdenHint(b.type)), MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                } ?: Text(stringResource(R.string.heap_carries_nothing))
                rememberPhoto(s.photo)?.let { bm ->
                    Image(bm, null, Modifier.fillMaxWidth().height(200.dp).padding(top = 8.dp), contentScale = ContentScale.Fit)
                }
                // Plays the stored voice recording; tapping again stops it.
                s.voice?.let { rel ->
                    var mp by remember(rel) { mutableStateOf<android.media.MediaPlayer?>(null) }
                    // Releases the player when the dialog closes or the recording changes, so
                    // playback does not outlive the dialog. runCatching swallows any error from
                    // release.
                    DisposableEffect(rel) { onDispose { runCatching { mp?.release() } } }
                    // A non-null mp means playing, so a tap stops and releases it. Otherwise
                    // playback starts, and the callback passed to StoneVoices.play resets mp to
                    // null, which turns the label back to play.
                    TextButton(onClick = {
                        if (mp != null) { runCatching { mp?.stop(); mp?.release() }; mp = null }
                        else mp = StoneVoices.play(ctx, rel) { mp = null }
                    }) { Text(stringResource(if (mp == null) R.string.voice_play else R.string.voice_stop)) }
                }
            } },
            confirmButton = { TextButton(onClick = { shown = null }) { Text(stringResource(R.string.sheet_close)) } })
    }
}

/** Badge and text resources for the heap stage. */
private fun stageBadge(s: HeapStage): Int = when (s) {
    // Any stage other than BIG or SMALL maps to the "little" resources. NONE never arrives here,
    // because both callers check for it first.
    HeapStage.BIG -> R.string.heap_badge_big
    HeapStage.SMALL -> R.string.heap_badge_small
    else -> R.string.heap_badge_little
}
private fun stageText(s: HeapStage): Int = when (s) {
    HeapStage.BIG -> R.string.heap_text_big
    HeapStage.SMALL -> R.string.heap_text_small
    else -> R.string.heap_text_little
}

/**
 * Any type string other than the first four maps to the wish label. That fallback is correct only
 * while the chip list passes exactly these five names.
 */
private fun filterName(t: String): Int = when (t) {
    "memory" -> R.string.heap_filter_memory; "idea" -> R.string.heap_filter_idea
    "task" -> R.string.heap_filter_task; "worry" -> R.string.heap_filter_worry
    else -> R.string.heap_filter_wish
}
