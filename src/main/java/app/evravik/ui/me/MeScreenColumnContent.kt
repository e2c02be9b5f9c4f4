/*
 * Builds the scrolling list of the profile and settings screen. The constructor takes the data,
 * callbacks and shared flags, and calling the instance as a function lays out the rows. The rows
 * come in this order: about, account settings, account actions, help, legal links and account
 * deletion. Most rows only forward a click to a callback the caller supplied. The flags
 * pickLanguage and confirmDelete are only ever set to true here, so reading and clearing them is
 * left to whoever holds that state. News frequency is the only setting kept locally: it is read
 * once from StoneNewsAlarm and written back when the user picks a new one.
 */
package app.evravik.ui.me

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.evravik.BuildConfig
import app.evravik.R
import app.evravik.data.local.Diagnostics
import app.evravik.domain.model.Account
import app.evravik.domain.model.AppData
import app.evravik.notify.StoneNewsAlarm
import app.evravik.ui.Languages
import app.evravik.ui.Legal
import app.evravik.ui.NavRow
import app.evravik.ui.SectionTitle

/**
 * context is used for StoneNewsAlarm, Diagnostics, the share chooser and Legal, while current is
 * passed to both Languages.name and Legal.open. A null onSwitchAccount removes its row entirely.
 */
class MeScreenColumnContent(
    private val updateAvailable: Boolean,
    private val onAbout: () -> Unit,
    private val current: String,
    private val context: Context,
    private val acc: Account?,
    private val onSwitchAccount: (() -> Unit)?,
    private val onLogout: () -> Unit,
    private val onGuide: () -> Unit,
    private val onManual: () -> Unit,
    private val onFeatures: () -> Unit,
    private val onShareApp: () -> Unit,
    private val onWithdraw: () -> Unit,
    private val pickLanguage: MutableState<Boolean>,
    private val data: AppData,
    private val onLocation: (Boolean) -> Unit,
    private val confirmDelete: MutableState<Boolean>
) {
    /**
     * Emits rows straight into the caller's layout in a fixed order, with no container of its own
     * apart from the location Row and the city Column.
     */
    @Composable
    operator fun invoke(meCard: ColumnScope) {
        // The trailing dot appears exactly when updateAvailable is true.
        NavRow(
            stringResource(R.string.about_title),
            stringResource(R.string.about_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE),
            trailingDot = updateAvailable,
            onClick = onAbout,
        )
        SectionTitle(stringResource(R.string.menu_account))
        // The label shows the name for current, and a tap only raises pickLanguage.
        NavRow(
            stringResource(R.string.settings_language),
            Languages.name(current),
            onClick = { pickLanguage.value = true },
        )
        // Location switch
        Row(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.settings_location),
                style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f),
            )
            // The switch is on only when locationConsent is exactly true, so null and false both
            // show it off. Toggling hands the new value to onLocation, and the switch shows it
            // only once data changes.
            Switch(checked = data.locationConsent == true, onCheckedChange = onLocation)
        }
        // Stone-news frequency, stored on the device through StoneNewsAlarm
        var newsMode by remember { mutableStateOf(StoneNewsAlarm.mode(context)) }
        var newsModePicker by remember { mutableStateOf(false) }
        NavRow(
            stringResource(R.string.settings_news),
            newsModeLabel(newsMode),
            onClick = { newsModePicker = true },
        )
        // On a choice, local state updates first so the label changes at once, then the dialog
        // closes and setMode stores the mode. Dismissing closes the dialog without writing
        // anything.
        if (newsModePicker) {
            NewsModeDialog(
                current = newsMode,
                onPick = { mode ->
                    newsMode = mode
                    newsModePicker = false
                    StoneNewsAlarm.setMode(context, mode)
                },
                onDismiss = { newsModePicker = false },
            )
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // City, either derived from location or typed in
        Column(Modifier.padding(vertical = 12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(stringResource(R.string.settings_city), style = MaterialTheme.typography.bodyLarge)
            // A null account or null city becomes an empty string, which falls into the unknown
            // case below.
            val city = acc?.city.orEmpty()
            Text(
                when {
                    city.isBlank() -> stringResource(R.string.settings_city_unknown)
                    // For example, city "Bern" with cityFromLocation true uses the located text.
                    // If cityFromLocation is false or null, the typed text is used instead.
                    acc?.cityFromLocation == true -> stringResource(R.string.settings_city_located, city)
                    else -> stringResource(R.string.settings_city_typed, city)
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // This row is shown only when a switch callback was given.
        if (onSwitchAccount != null) NavRow(stringResource(R.string.menu_login), onClick = onSwitchAccount)
        NavRow(stringResource(R.string.menu_logout), onClick = onLogout)
        SectionTitle(stringResource(R.string.menu_help))
        NavRow(stringResource(R.string.guide_open), onClick = onGuide)
        NavRow(stringResource(R.string.manual_open), onClick = onManual)
        NavRow(stringResource(R.string.features_button), onClick = onFeatures)
        NavRow(stringResource(R.string.share_app_open), onClick = onShareApp)
        // The report is built at tap time, not at composition, so it reflects the state at the
        // moment of sharing. It is then offered as plain text through a system chooser with no
        // title.
        NavRow(
            stringResource(R.string.diag_share),
            onClick = {
                val text = Diagnostics.report(context, BuildConfig.VERSION_NAME)
                context.startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_SUBJECT, "EvraVik – Diagnose")
                            .putExtra(Intent.EXTRA_TEXT, text), null,
                    ),
                )
            },
        )
        SectionTitle(stringResource(R.string.settings_legal))
        // Each legal page opens in the current language.
        NavRow(
            stringResource(R.string.legal_imprint),
            onClick = { Legal.open(context, Legal.Page.IMPRINT, current) },
        )
        NavRow(
            stringResource(R.string.settings_privacy),
            onClick = { Legal.open(context, Legal.Page.PRIVACY, current) },
        )
        NavRow(
            stringResource(R.string.legal_terms),
            onClick = { Legal.open(context, Legal.Page.TERMS, current) },
        )
        NavRow(
            stringResource(R.string.legal_withdrawal),
            onClick = { Legal.open(context, Legal.Page.WITHDRAWAL, current) },
        )
        NavRow(stringResource(R.string.withdraw_title), onClick = onWithdraw)

        // Delete account
        Spacer(Modifier.height(12.dp))
        // This row is styled as dangerous, and a tap only raises confirmDelete, so the deletion
        // itself happens wherever that flag is read.
        NavRow(stringResource(R.string.settings_delete), onClick = { confirmDelete.value = true }, danger = true)
        Spacer(Modifier.height(4.dp))
    }
}
