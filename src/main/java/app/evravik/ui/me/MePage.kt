/*
 * Renders the profile page as one vertically scrolling column: an identity header, a stewardship
 * card, a master card shown only for master data, and a settings card followed by a tappable
 * version label. It keeps no state of its own. Every callback and the three MutableState flags
 * come from the caller and pass straight through to MyStoneSection, MasterSection and
 * MeScreenColumnContent, so the caller that owns those flags sees any change those children make.
 */
package app.evravik.ui.me

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.evravik.BuildConfig
import app.evravik.R
import app.evravik.domain.model.Account
import app.evravik.domain.model.AppData
import app.evravik.domain.model.Stone

/**
 * Arguments reach the content functions by position, not by name, so reordering parameters there
 * means updating these calls to match.
 */
@Composable
fun MePage(
    data: AppData,
    account: Account?,
    serverActive: Boolean,
    onAbout: () -> Unit,
    stone: Stone?,
    onSelectStone: (String) -> Unit,
    onPapers: () -> Unit,
    onCheckup: () -> Unit,
    context: android.content.Context,
    onHandover: () -> Unit,
    confirmPile: MutableState<Boolean>,
    onMaster: () -> Unit,
    updateAvailable: Boolean,
    current: String,
    onSwitchAccount: () -> Unit,
    onLogout: () -> Unit,
    onGuide: () -> Unit,
    onManual: () -> Unit,
    onFeatures: () -> Unit,
    onShareApp: () -> Unit,
    onWithdraw: () -> Unit,
    pickLanguage: MutableState<Boolean>,
    onLocation: (Boolean) -> Unit,
    confirmDelete: MutableState<Boolean>,
) {
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ── identity ───────────────────────────────────────────────
        Text(data.ownerName, style = MaterialTheme.typography.titleLarge)
        // The email line is skipped when there is no account or when the email is blank or
        // whitespace-only.
        account?.email?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium)
        }
        // listOfNotNull drops the Google part when it is null. Without a linked Google account the
        // line is just the status with no trailing separator; with one it reads "status · linked".
        val identityLine = listOfNotNull(
            stringResource(when {
                // The first matching branch wins. An inactive server, a missing account or a null
                // token always gives the local status, even for a confirmed account; for example,
                // serverActive=false with confirmed=true still shows local.
                !serverActive || account == null || account.token == null -> R.string.me_status_local
                // This branch is reached only with an active server and a non-null token; an
                // unconfirmed account then falls through to pending.
                account.confirmed -> R.string.me_status_confirmed
                else -> R.string.me_status_pending
            }),
            if (account?.googleLinked == true) stringResource(R.string.google_linked) else null
        ).joinToString(" · ")
        Text(
            identityLine,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(16.dp))

        // ── stewardship ────────────────────────────────────────────
        MeCard(true) {
            // confirmPile is handed to this card, so a confirmation it raises is stored in the
            // caller's state.
            MyStoneSection(
                data,
                stone ?: return@MeCard,
                onSelectStone,
                onPapers,
                onCheckup,
                context,
                serverActive,
                onHandover,
                confirmPile
            ).content(this)
        }

        // ── карточка для Хранителя ─────────────────────────────────
        if (data.master) {
            // The spacer sits inside the condition, so no gap is left when data.master is false.
            Spacer(Modifier.height(16.dp))
            MeCard {
                MasterSection(onMaster).content(this)
            }
        }

        Spacer(Modifier.height(32.dp))

        // ── settings ──────────────────────────────────────────────
        Text(
            text = "${stringResource(R.string.me_settings)}  ⚙",
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.padding(bottom = 10.dp)
        )

        MeCard {
            // This card gets both pickLanguage and confirmDelete, the shared flags for the
            // language picker and the delete confirmation.
            MeScreenColumnContent(
                updateAvailable,
                onAbout,
                current,
                context,
                account,
                onSwitchAccount,
                onLogout,
                onGuide,
                onManual,
                onFeatures,
                onShareApp,
                onWithdraw,
                pickLanguage,
                data,
                onLocation,
                confirmDelete
            )(this)
        }

        // Версия; нажатие открывает «О приложении».
        Text(
            text = stringResource(
                R.string.about_version,
                BuildConfig.VERSION_NAME,
                BuildConfig.VERSION_CODE
            ),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier
                .padding(top = 16.dp)
                .clickable(onClick = onAbout)
        )

        // Trailing space keeps the version label off the bottom edge once the column is scrolled
        // to its end.
        Spacer(Modifier.height(24.dp))
    }
}
