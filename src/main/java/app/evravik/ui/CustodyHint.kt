/*
 * The custody hint that points to unlocking the stone, shown where a stone in custody cannot go.
 */
package app.evravik.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.evravik.R

/** Says the stone is in custody; the button leads to where it is unlocked. */
@Composable
fun CustodyHint(onShop: () -> Unit, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(stringResource(R.string.custody_title), style = MaterialTheme.typography.titleSmall)
            Text(stringResource(R.string.custody_text), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = onShop) { Text(stringResource(R.string.unlock_button)) }
        }
    }
}
