/*
 * Two Compose screens for a single stone: one for its checkup and one for its papers. Both hand
 * their documents to Documents, which builds a PDF or PNG for the stone and shares it under the
 * given MIME type. CheckupScreen picks its layout from checkupDue(). When a checkup is due, it
 * offers one and the caller records it through onCheckup; otherwise it shows the last and next
 * dates and reshares the last report. PapersScreen offers a certificate, a three-generation family
 * tree read from a resource array, and a global rank fetched once from Api, each with its own
 * share button.
 */
package app.evravik.ui.papers

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.evravik.R
import app.evravik.data.remote.Api
import app.evravik.domain.model.Stone
import app.evravik.domain.stone.StoneKind
import app.evravik.domain.usecase.checkupDue
import app.evravik.domain.usecase.nextCheckup
import app.evravik.ui.SubScreen
import app.evravik.ui.stone.LiveStone
import app.evravik.ui.stone.StoneArt
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date

// Papers & certificates for a stone, shared as files.

@Composable
fun CheckupScreen(stone: Stone, onCheckup: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered so the formatter is built once for this composition rather than on every
    // recomposition; it uses the default locale's long date style and formats the millisecond
    // values of lastCheckup and nextCheckup.
    val fmt = remember { DateFormat.getDateInstance(DateFormat.LONG) }
    val due = stone.checkupDue()

    SubScreen(stringResource(R.string.checkup_title), onBack) {
        Column(
            Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.checkup_intro), style = MaterialTheme.typography.bodyMedium)
            // The stone being assessed.
            LiveStone(
                stone.seed, stone.wornEye,
                Modifier.fillMaxWidth().height(200.dp),
                kind = stone.kind,
            )
            // The else branch requires lastCheckup and nextCheckup() to be non-null whenever
            // checkupDue() is false; the !! calls throw if that does not hold.
            if (due) {
                // The time is read once and passed into the PDF, so the report carries the moment
                // of the click. onCheckup runs first, but the PDF is still built from the stone
                // value this composition received.
                Button(
                    onClick = {
                        val today = System.currentTimeMillis()
                        onCheckup()
                        Documents.share(context, Documents.checkupPdf(context, stone, today), "application/pdf")
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.checkup_go)) }
            } else {
                val last = stone.lastCheckup!!
                Text(stringResource(R.string.checkup_done),
                     style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.checkup_last, fmt.format(Date(last))),
                     style = MaterialTheme.typography.bodyMedium)
                Text(stringResource(R.string.checkup_next, fmt.format(Date(stone.nextCheckup()!!))),
                     style = MaterialTheme.typography.bodyMedium)
                // Resharing passes the stored last checkup time, so the regenerated PDF shows the
                // date of the recorded checkup rather than today.
                OutlinedButton(
                    onClick = {
                        Documents.share(context, Documents.checkupPdf(context, stone, last), "application/pdf")
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.checkup_share)) }
            }
        }
    }
}

@Composable
fun PapersScreen(stone: Stone, onBack: () -> Unit) {
    val context = LocalContext.current
    var stats by remember { mutableStateOf<Api.Stats?>(null) }
    var statsFailed by remember { mutableStateOf(false) }
    // The Unit key never changes, so stats load once each time the screen enters composition. With
    // the API switched off, no request is made and the rank goes straight to its offline text. Any
    // exception from Api.stats() is caught by runCatching and also marks the load as failed.
    LaunchedEffect(Unit) {
        if (!Api.enabled) statsFailed = true
        else runCatching { Api.stats() }.onSuccess { stats = it }.onFailure { statsFailed = true }
    }
    SubScreen(stringResource(R.string.papers_title), onBack) {
        Column(
            Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // — Certificate —
            Text(stringResource(R.string.cert_title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.cert_text), style = MaterialTheme.typography.bodyMedium)
            OutlinedButton(
                onClick = { Documents.share(context, Documents.certificatePdf(context, stone), "application/pdf") },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.cert_share)) }

            HorizontalDivider(Modifier.padding(vertical = 8.dp))

            // — Family tree —
            Text(stringResource(R.string.tree_title), style = MaterialTheme.typography.titleMedium)
            // Each kind_tree entry must sit at the index of its StoneKind ordinal and hold at
            // least three names split by a bar, nearest generation first. Index 0 holds the
            // parents, 1 the grandparents and 2 the great-grandparents; fewer parts throw an index
            // error. For example, an entry of A|B|C shows C at the top and A just above the stone.
            val line = stringArrayResource(R.array.kind_tree)[StoneKind.of(stone.kind).ordinal].split("|")
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Listed oldest first, so the tree reads from top to bottom toward the stone.
                listOf(
                    R.string.tree_great to line[2],
                    R.string.tree_grandparents to line[1],
                    R.string.tree_parents to line[0],
                ).forEach { (label, name) ->
                    Column(
                        Modifier
                            .fillMaxWidth(0.85f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .padding(12.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(stringResource(label), style = MaterialTheme.typography.labelMedium,
                             color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(name, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
                    }
                    // A short vertical line follows every box, including the parents box, linking
                    // each generation to the next and the last one to the stone art below.
                    Box(Modifier.width(2.dp).height(16.dp).background(MaterialTheme.colorScheme.outline))
                }
                StoneArt(stone.seed, stone.wornEye, Modifier.fillMaxWidth(0.5f).height(110.dp), kind = stone.kind)
                Text(stone.name, style = MaterialTheme.typography.titleMedium)
            }
            OutlinedButton(
                onClick = { Documents.share(context, Documents.treeImage(context, stone), "image/png") },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.tree_share)) }

            HorizontalDivider(Modifier.padding(vertical = 8.dp))

            // — Rank —
            Text(stringResource(R.string.rank_title), style = MaterialTheme.typography.titleMedium)
            // Integer formatter for the default locale, which adds grouping separators, e.g. 12345
            // becomes 12,345 in an English locale.
            val nf = remember { NumberFormat.getIntegerInstance() }
            // Three states are handled here. When stats is present, the counts are shown. When
            // stats is null and statsFailed is set, the offline message appears; otherwise the
            // load is still running and an ellipsis is shown. The let block ends in a Text call
            // that returns Unit, so the elvis branch runs only when stats is null.
            stats?.let { s ->
                Text(stringResource(R.string.rank_line, nf.format(s.stones)),
                     style = MaterialTheme.typography.headlineSmall)
                Text(stringResource(R.string.rank_keepers, nf.format(s.keepers)),
                     style = MaterialTheme.typography.bodyMedium)
            } ?: if (statsFailed) {
                Text(stringResource(R.string.login_offline), style = MaterialTheme.typography.bodySmall)
            } else {
                Text("…")
            }
            // Leaves room below the rank text at the end of the scrolling column.
            Spacer(Modifier.height(24.dp))
        }
    }
}
