/*
 * Lists a stone's keepers from stone.chain: a heading, a plural count of the entries, then one
 * line per entry with the owner's name and, when giftFrom is set, a note naming the giver.
 */
package app.evravik.ui.stone

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import app.evravik.R
import app.evravik.domain.model.Stone

/** Everyone who has kept this stone, the first keeper first. */
@Composable
fun Chain(stone: Stone) {
    Column {
        Text(stringResource(R.string.chain_title), style = MaterialTheme.typography.titleMedium)
        Text(
            pluralStringResource(R.plurals.chain_keepers, stone.chain.size, stone.chain.size),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // The entries keep the list's order. An entry whose giftFrom is null shows the owner
        // alone.
        stone.chain.forEach { e ->
            Text(
                e.owner + (e.giftFrom?.let { " · " + stringResource(R.string.chain_gift_from, it) } ?: ""),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
