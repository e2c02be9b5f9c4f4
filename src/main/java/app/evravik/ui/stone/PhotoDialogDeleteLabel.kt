/*
 * Shows the voice_delete string resource in the muted color. Its RowScope receiver limits it to
 * use within a Row.
 */
package app.evravik.ui.stone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import app.evravik.R

@Composable fun RowScope.DeleteLabel(muted: Color) {
    Text(stringResource(R.string.voice_delete), color = muted)
}
