/*
 * Renders a clickable card for a stone's secret state. It picks the title and text from the secret
 * string and adds a dot when an open secret is still unseen. Tapping anywhere on the card calls
 * onOpen.
 */
package app.evravik.ui.secret

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.evravik.R
import app.evravik.domain.model.Stone
import app.evravik.notify.SecretAlarm

@Composable
fun SecretCard(stone: Stone, onOpen: () -> Unit) {
    val ctx = LocalContext.current
    // SecretAlarm is consulted only for "open" secrets, and remember keyed on stone.id caches the
    // answer, so it is checked again only when the card shows a different stone.
    val unseen = stone.secret == "open" && remember(stone.id) { SecretAlarm.unseen(ctx, stone.id) }
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen), colors = CardDefaults.cardColors(
        containerColor = Color(0xFFF3E6CB)
    )) {
        Row(
            Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                // There are two title cases: "open" gets the arrival title, and every other secret
                // value gets the solved title.
                Text(
                    stringResource(if (stone.secret == "open") R.string.secret_arrival_title else R.string.secret_solved_title),
                    style = MaterialTheme.typography.titleMedium, color = Color(0xFF2A2B2E)
                )
                // There are three body cases: "open" shows arrival text, "ready" shows the ready
                // text, and anything else falls to the next-needed text, so a "ready" stone pairs
                // the solved title with the ready text.
                Text(
                    stringResource(
                        when (stone.secret) {
                            "open" -> R.string.secret_arrival_text
                            "ready" -> R.string.secret_card_ready
                            else -> R.string.secret_next_needed
                        }
                    ),
                    style = MaterialTheme.typography.bodyMedium, color = Color(0xFF4A4740)
                )
            }
            // A 12 dp circle in the primary colour marks an unseen open secret, set 8 dp after the
            // text column.
            if (unseen) {
                Spacer(Modifier.width(8.dp))
                Box(
                    Modifier.size(12.dp).background(MaterialTheme.colorScheme.primary, CircleShape)
                )
            }
        }
    }
}
