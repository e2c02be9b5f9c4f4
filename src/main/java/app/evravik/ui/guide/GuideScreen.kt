/*
 * Shows the guide as a scrollable column inside SubScreen: an intro paragraph, one heading and
 * body per pair of entries from the two string arrays, then a full-width back button. The same
 * onBack callback goes to both SubScreen and that button.
 */
package app.evravik.ui.guide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.evravik.R
import app.evravik.ui.SubScreen

/** Anleitung: Einleitung, danach Paare aus Ueberschrift und Text.
 * Die Textinhalte leben in den ARRAY-Ressourcen
 * guide_heads/guide_texts. */
@Composable
fun GuideScreen(onBack: () -> Unit) {
    val heads = stringArrayResource(R.array.guide_heads)
    val texts = stringArrayResource(R.array.guide_texts)
    SubScreen(stringResource(R.string.guide_title), onBack) {
        // The column scrolls because its length grows with the number of resource array entries.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                stringResource(R.string.guide_intro),
                style = MaterialTheme.typography.bodyLarge
            )
            // zip pairs entries by index and stops at the shorter array, so 5 heads and 4 texts
            // give 4 sections and the fifth head is dropped; both arrays must stay aligned by
            // index.
            heads.zip(texts).forEach { (head, body) ->
                Text(
                    head,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(top = 16.dp)
                )
                Text(body, style = MaterialTheme.typography.bodyLarge)
            }
            Button(
                onClick = onBack,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 24.dp)
            ) { Text(stringResource(R.string.back)) }
        }
    }
}
