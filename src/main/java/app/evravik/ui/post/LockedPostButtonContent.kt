/*
 * Fills a locked post's button row with either a progress spinner or the try-unlock label,
 * depending on whether the state is unlocking.
 */
package app.evravik.ui.post

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.evravik.R

@Composable
internal fun RowScope.LockedPostButtonContent(state: PostReceiveState) {
    // While unlocking is true the label is swapped for a spinner.
    if (state.unlocking) {
        // Height pinned to 24dp to bound the spinner inside the row.
        CircularProgressIndicator(Modifier.height(24.dp))
    } else {
        Text(stringResource(R.string.lock_try), style = MaterialTheme.typography.titleMedium)
    }
}
