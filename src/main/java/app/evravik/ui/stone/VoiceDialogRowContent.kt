/*
 * Shows the voice button's label, picking the stop or play string from the shared playing flag, so
 * the text recomposes whenever that flag is written.
 */
package app.evravik.ui.stone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.evravik.R

@Composable
internal fun RowScope.VoiceDialogRowContent(playing: MutableState<Boolean>) {
    Text(
        text = stringResource(
            if (playing.value) R.string.voice_stop else R.string.voice_play,
        ),
    )
}
