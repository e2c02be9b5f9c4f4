/*
 * Renders a scrollable settings page inside SubScreen, with a language picker, a city line, a
 * location switch, account details, legal links and account deletion. The screen changes no data
 * itself; every choice is passed out through a callback, and the screen updates only when the
 * caller supplies new AppData. The effective language, which is the account's language or else
 * Languages.current(), marks the selected radio button and is also passed to every legal page.
 * Deletion takes two steps: the button only opens a dialog, and onDelete runs only from that
 * dialog's confirm button.
 */
package app.evravik.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.evravik.R
import app.evravik.domain.model.AppData
import app.evravik.ui.Languages
import app.evravik.ui.Legal
import app.evravik.ui.SubScreen

/**
 * Settings:
 *  - Language (switch on the fly)
 *  - City (from location or typed)
 *  - Location consent
 *  - Account + delete account
 *  - Legal pages
 */
@Composable
fun SettingsScreen(
    data: AppData,
    onLanguage: (String) -> Unit,
    onLocation: (Boolean) -> Unit,
    onDelete: () -> Unit,
    onBack: () -> Unit,
    onWithdraw: () -> Unit = {},
) {
    // Read here because the click lambdas below are not composable and cannot read LocalContext
    // themselves; Legal.open needs this context.
    val context = LocalContext.current
    val user = data.account
    // Plain remember keeps the flag across recompositions but not across activity recreation, so
    // an open dialog closes on a configuration change.
    var confirmDelete by remember { mutableStateOf(false) }
    // With no account, or an account without a language, the device or app default from
    // Languages.current() is used, so one radio button stays checked.
    val lang = user?.language ?: Languages.current()

    SubScreen(title = stringResource(R.string.settings_title), onBack = onBack) {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            // Language
            Text(stringResource(R.string.settings_language),
                style = MaterialTheme.typography.titleMedium)
            // Each entry is split into a code and a label. A click only reports the code; the
            // checked button moves only after the caller changes the data and lang is recomputed.
            Languages.all.forEach { (code, label) ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = code == lang,
                        onClick = { onLanguage(code) })
                    Text(label)
                }
            }

            HorizontalDivider(Modifier.padding(vertical = 12.dp))

            // City
            Text(stringResource(R.string.settings_city),
                style = MaterialTheme.typography.titleMedium)
            // orEmpty turns both a missing account and a missing city into "", so the first branch
            // below covers both cases.
            val city = user?.city.orEmpty()
            Text(
                when {
                    city.isBlank() -> stringResource(R.string.settings_city_unknown)
                    // Branch order matters: a blank city shows the unknown text even when
                    // cityFromLocation is true.
                    user?.cityFromLocation == true -> stringResource(
                        R.string.settings_city_located, city)
                    else -> stringResource(R.string.settings_city_typed, city)
                },
                style = MaterialTheme.typography.bodyMedium,
            )

            HorizontalDivider(Modifier.padding(vertical = 12.dp))

            // Location consent
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.settings_location),
                    modifier = Modifier.weight(1f))
                // Comparing with true shows the switch as off for any value other than true.
                Switch(checked = data.locationConsent == true,
                    onCheckedChange = onLocation)
            }

            HorizontalDivider(Modifier.padding(vertical = 12.dp))

            // Account
            Text(stringResource(R.string.settings_account),
                style = MaterialTheme.typography.titleMedium)
            // Without an account, the email part is empty and the line ends with the separator.
            Text("${data.ownerName} · ${user?.email ?: ""}",
                style = MaterialTheme.typography.bodyMedium)
            if (user?.googleLinked == true) {
                Text(stringResource(R.string.google_linked),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            HorizontalDivider(Modifier.padding(vertical = 12.dp))

            // Legal
            Text(stringResource(R.string.settings_legal),
                style = MaterialTheme.typography.titleMedium)
            // onWithdraw defaults to an empty lambda, so callers that omit it get a button that
            // does nothing.
            OutlinedButton(onClick = onWithdraw,
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                Text(stringResource(R.string.withdraw_title))
            }
            // Each legal page opens in lang, the same language as the checked radio button.
            TextButton(onClick = { Legal.open(context, Legal.Page.IMPRINT, lang) }) {
                Text(stringResource(R.string.legal_imprint))
            }
            TextButton(onClick = { Legal.open(context, Legal.Page.PRIVACY, lang) }) {
                Text(stringResource(R.string.settings_privacy))
            }
            TextButton(onClick = { Legal.open(context, Legal.Page.TERMS, lang) }) {
                Text(stringResource(R.string.legal_terms))
            }
            TextButton(onClick = { Legal.open(context, Legal.Page.WITHDRAWAL, lang) }) {
                Text(stringResource(R.string.legal_withdrawal))
            }

            OutlinedButton(
                onClick = { confirmDelete = true },
                modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = MaterialTheme.colorScheme.error),
            ) { Text(stringResource(R.string.settings_delete)) }
        }
    }

    // The dialog sits outside the scrolling column, so it does not scroll with the page. Tapping
    // outside it or pressing cancel only resets the flag.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; onDelete() }) {
                    Text(stringResource(R.string.settings_delete_yes))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) {
                    Text(stringResource(R.string.settings_cancel))
                }
            },
            text = { Text(stringResource(R.string.settings_delete_confirm)) },
        )
    }
}
