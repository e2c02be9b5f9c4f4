/*
 * Shows the photo_recrop string in the muted color. Being a RowScope extension, it can only be
 * called inside a Row.
 */
package app.evravik.ui.stone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import app.evravik.R

@Composable fun RowScope.RecropLabel(muted: Color) {
    Text(stringResource(R.string.photo_recrop), color = muted)
}
