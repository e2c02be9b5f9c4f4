/*
 * Supplies one navigation row as composable column content, showing the master title and detail
 * strings and calling the captured onMaster when tapped.
 */
package app.evravik.ui.me

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.evravik.R
import app.evravik.ui.NavRow

internal class MasterSection(
    private val onMaster: () -> Unit,
) {
    val content: @Composable ColumnScope.() -> Unit = {
        NavRow(stringResource(R.string.master_title), stringResource(R.string.master_detail), false, false, onMaster)
    }
}
