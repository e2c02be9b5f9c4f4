/*
 * Renders the about page inside a SubScreen. It shows version and build text, then, only when
 * UpdateChecker.enabled is true, a button that runs a manual refresh on a coroutine, followed by
 * the licenses notice. The checking and result states link the click handler to what is drawn:
 * they set the button label, whether the button is enabled and which outcome line appears.
 */
package app.evravik.ui.me

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.evravik.BuildConfig
import app.evravik.R
import app.evravik.data.remote.UpdateChecker
import app.evravik.ui.SubScreen
import app.evravik.ui.UpdateBanner

import kotlinx.coroutines.launch

// "about the game" — version + build date, plus a manual update check (only
// when the update checker is enabled) and the open-source licenses notice.
@Composable
fun AboutScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Stays true while a check runs, so the button is disabled and a second refresh cannot start
    // on top of the first.
    var checking by remember { mutableStateOf(false) }
    // Null means no outcome line is shown, both before any check and after a check that found an
    // update.
    var result by remember { mutableStateOf<Int?>(null) } // R.string id of the outcome line

    SubScreen(stringResource(R.string.about_title), onBack) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                stringResource(R.string.about_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                stringResource(R.string.about_built, "2026-10-22"),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // When the checker is disabled, the whole update section is left out, banner included.
            if (UpdateChecker.enabled) {
                OutlinedButton(
                    onClick = {
                        checking = true
                        result = null
                        scope.launch {
                            // runCatching turns any thrown error into a failure, so the coroutine
                            // still clears checking and reports an outcome instead of propagating
                            // the error.
                            val outcome = runCatching { UpdateChecker.refresh(manual = true) }
                            checking = false
                            // A non-null refresh value gives result = null (no line), a null value
                            // gives the up-to-date line, and a thrown error gives the
                            // update-failed line.
                            result = outcome
                                .fold(
                                    onSuccess = { if (it != null) null else R.string.about_up_to_date },
                                    onFailure = { R.string.about_update_failed },
                                )
                        }
                    },
                    enabled = !checking,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The label switches to the loading string for as long as checking is true.
                    Text(stringResource(if (checking) R.string.update_loading else R.string.about_check))
                }
                // Appears only after a check that ended up to date or failed.
                result?.let {
                    Text(stringResource(it), style = MaterialTheme.typography.bodyMedium)
                }
                UpdateBanner()
            }

            Text(
                stringResource(R.string.about_licenses_title),
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                stringResource(R.string.about_licenses),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
