/*
 * Shows the content_report string in the given muted color. As a RowScope extension, it can only
 * be called inside a Row.
 */
package app.evravik.ui.stone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import app.evravik.R

@Composable fun RowScope.ReportLabel(muted: Color) {
    Text(stringResource(R.string.content_report), color = muted)
}
