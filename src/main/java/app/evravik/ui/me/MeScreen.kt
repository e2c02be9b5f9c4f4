/*
 * Builds the account settings screen as a single composable, with small private helpers for the
 * cards, the stone picker and the news mode dialog. MeScreen holds remembered boolean flags, and
 * the dialogs drawn after the SubScreen content read them. Rows either call a caller-supplied
 * callback directly or raise a flag so that a confirmation or choice dialog opens first. The news
 * mode is the exception: it is read from and written to StoneNewsAlarm through the local Context
 * rather than passed through a callback.
 */
package app.evravik.ui.me

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.evravik.R
import app.evravik.domain.model.AppData
import app.evravik.domain.model.Stone
import app.evravik.domain.usecase.inCustody
import app.evravik.notify.StoneNewsAlarm
import app.evravik.ui.Languages
import app.evravik.ui.SubScreen

/**
 * Stateless apart from its dialog flags: every change to account or app data is handed to a
 * callback. The dev callbacks, onPickStone and devMode have defaults, so callers that lack them
 * can leave them out. A null onAppSettings hides that row entirely.
 */
@Composable
fun MeScreen(
    data: AppData,
    stone: Stone,
    papersDue: Boolean,
    onPapers: () -> Unit,
    onCheckup: () -> Unit,
    onPutOnPile: () -> Unit,
    onGuide: () -> Unit,
    onManual: () -> Unit,
    onFeatures: () -> Unit,
    onLanguage: (String) -> Unit,
    onLocation: (Boolean) -> Unit,
    onShareApp: () -> Unit,
    onAppSettings: (() -> Unit)?,
    onLogout: () -> Unit,
    onDelete: () -> Unit,
    onWithdraw: () -> Unit,
    onDevSkip24h: () -> Unit = {},
    onDevClearNews: () -> Unit = {},
    onPickStone: (String) -> Unit = {},
    devMode: Boolean = false,
    onDevClearVows: () -> Unit = {},
) {
    // The Context is needed only to read and write the StoneNewsAlarm mode further down.
    val ctx = LocalContext.current
    val account = data.account
    // Ha a fióknak nincs saját nyelve, az éppen használt nyelv számít.
    val lang = account?.language ?: Languages.current()

    // These flags survive recomposition. Every dialog button clears its flag before calling its
    // callback, so the dialog is gone from the next frame whatever the callback does.
    var showPile by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    var showLangDialog by remember { mutableStateOf(false) }

    SubScreen(stringResource(R.string.tab_me), null) {
        // This card has no selection state; its spacers give the StonePicker vertical room because
        // MeCard pads only horizontally.
        MeCard {
            Spacer(Modifier.height(8.dp))
            StonePicker(data, stone, onPickStone)
            Spacer(Modifier.height(12.dp))
        }
        Spacer(Modifier.height(16.dp))
        // The card is highlighted whenever papersDue is true, using MeCard's selected styling.
        MeCard(selected = papersDue) {
            SettingRow(stringResource(R.string.me_papers), "") { onPapers() }
            SettingRow(stringResource(R.string.ibe_house_key), "") {
                onCheckup()
            }
            // The row only opens a confirmation dialog, and onPutOnPile runs solely from that
            // dialog's confirm button.
            SettingRow(stringResource(R.string.pile_yes), "") { showPile = true }
        }
        Spacer(Modifier.height(16.dp))
        MeCard {
            // Languages.all is a list of (code, name) pairs. If lang matches no code, the raw code
            // itself is shown as the value, so an unlisted code "xx" displays as "xx".
            SettingRow(
                stringResource(R.string.me_lang),
                Languages.all.firstOrNull { it.first == lang }?.second ?: lang,
                onClick = { showLangDialog = true },
            )

            // This flag is remembered inside the card's content lambda, so it belongs to that
            // composition scope rather than to the top-level flags.
            var showNewsMode by remember { mutableStateOf(false) }
            // Read fresh on every recomposition of this content. Clearing showNewsMode in onPick
            // recomposes this scope after setMode has run, and that re-read is what updates the
            // row's label.
            val newsMode = StoneNewsAlarm.mode(ctx)
            HorizontalDivider()
            SettingRow(stringResource(R.string.me_news_loc), newsModeLabel(newsMode)) {
                showNewsMode = true
            }
            if (showNewsMode) {
                NewsModeDialog(
                    current = newsMode,
                    onPick = { mode -> showNewsMode = false; StoneNewsAlarm.setMode(ctx, mode) },
                    onDismiss = { showNewsMode = false },
                )
            }
            // No consent yet counts as location off. A tap sends the opposite of the current
            // value, and the new state only shows once the caller updates data.
            val locationOn = data.locationConsent ?: false
            // An informational row with a no-op click handler.
            SettingRow(stringResource(R.string.me_location_hint), "") {}
            SettingRow(stringResource(R.string.me_location), if (locationOn) "on" else "off") {
                onLocation(!locationOn)
            }

            Spacer(Modifier.height(16.dp))
            HorizontalDivider()
            SettingRow(stringResource(R.string.me_about), "") { onGuide() }
            SettingRow(stringResource(R.string.me_help), "") { onManual() }

            SettingRow(stringResource(R.string.features_button), "") { onFeatures() }

            SettingRow(stringResource(R.string.me_share_app), "") { onShareApp() }
            // The row exists only when a handler is supplied; `it` is the non-null handler.
            onAppSettings?.let { SettingRow(stringResource(R.string.me_app_settings), "") { it() } }

            Spacer(Modifier.height(16.dp))
            HorizontalDivider()
            SettingRow(stringResource(R.string.me_logout), "") { onLogout() }
            SettingRow(stringResource(R.string.me_withdraw), "") { onWithdraw() }
            // Deletion goes through a confirmation dialog; onDelete is never called from this row
            // directly.
            SettingRow(stringResource(R.string.settings_delete), "") { showDelete = true }

            // Fejlesztői gyorsgombok.
            if (devMode) {
                HorizontalDivider()
                SettingRow("Dev: +24h", "") { onDevSkip24h() }
                SettingRow("Dev: clear news", "") { onDevClearNews() }
                SettingRow("Dev: clear vows", "") { onDevClearVows() }
            }
        }
    }

    if (showLangDialog) {
        // The confirm button only closes the dialog. A language is chosen by tapping a radio
        // button, which closes the dialog and passes that code to onLanguage, even when it equals
        // the current lang.
        AlertDialog(
            onDismissRequest = { showLangDialog = false },
            confirmButton = {
                TextButton(onClick = { showLangDialog = false }) { Text(stringResource(R.string.back)) }
            },
            title = { Text(stringResource(R.string.onb_lang_title)) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Languages.all.forEach { (code, name) ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // Only the radio button is clickable; the language name beside it is
                            // plain text.
                            RadioButton(selected = code == lang, onClick = {
                                showLangDialog = false; onLanguage(code)
                            })
                            Text(name)
                        }
                    }
                }
            }
        )
    }
    if (showPile) {
        // The body text formats the current stone's name into the pile_confirm string.
        AlertDialog(
            onDismissRequest = { showPile = false },
            confirmButton = {
                TextButton(onClick = { showPile = false; onPutOnPile() }) {
                    Text(stringResource(R.string.pile_yes))
                }
            },
            dismissButton = {
                TextButton(onClick = { showPile = false }) {
                    Text(stringResource(R.string.back))
                }
            },
            text = {
                Text(stringResource(R.string.pile_confirm, stone.name))
            },
        )
    }
    if (showDelete) {
        // The confirm button reuses the same label as the row that opened the dialog.
        AlertDialog(
            onDismissRequest = { showDelete = false },
            confirmButton = {
                TextButton(onClick = { showDelete = false; onDelete() }) {
                    Text(stringResource(R.string.settings_delete))
                }
            },
            dismissButton = {
                TextButton(onClick = { showDelete = false }) {
                    Text(stringResource(R.string.back))
                }
            },
            text = { Text(stringResource(R.string.settings_delete_confirm)) },
        )
    }
}

// Lekerekített kártya; a kiválasztott kártya kiemelt hátteret és keretet kap.
@Composable
internal fun MeCard(selected: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    // Selected cards get an 8% primary tint and a 1dp border at 45% primary. Other cards get a
    // half-transparent surfaceVariant and no border.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        color = if (selected)
            MaterialTheme.colorScheme.primary.copy(alpha = 0.08f)
        else
            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
        border = if (selected)
            BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.45f))
        else null,
    ) {
        // Only horizontal padding is applied; vertical spacing is left to the content.
        Column(Modifier.padding(horizontal = 14.dp)) { content() }
    }
}

/**
 * Kőválasztó: egyetlen kőnél csak a kő és a neve látszik, több kőnél
 * vízszintesen görgethető sor, benne a választott kő kiemelve.
 */
@Composable
internal fun StonePicker(data: AppData, stone: Stone, onPick: (String) -> Unit) {
    // Computed once and passed unchanged to every StoneArt, so all stones in the row are drawn
    // with the same custody value.
    val custody = data.inCustody()

    // The check also covers an empty list: the passed-in stone is still drawn, because this branch
    // uses stone rather than data.stones. The early return skips the heading and the scrolling
    // row.
    if (data.stones.size <= 1) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            app.evravik.ui.stone.StoneArt(
                stone.seed, stone.wornEye,
                Modifier.size(52.dp, 38.dp),
                glass = custody,
                kind = stone.kind,
            )
            Spacer(Modifier.width(12.dp))
            Text(
                stone.name,
                style = MaterialTheme.typography.titleLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        return
    }

    Text(
        stringResource(R.string.me_stone_pick),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .selectableGroup()
            .padding(top = 8.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Selection is matched by id, not by object equality.
        data.stones.forEach { s ->
            val sel = s.id == stone.id
            // The color scheme supplies the background and text colors as well as the border.
            val colors = MaterialTheme.colorScheme
            val shape = RoundedCornerShape(12.dp)
            // Modifier order matters here. Clipping before background rounds the fill, and padding
            // after selectable keeps the padded area inside the click target. A selected tile gets
            // a 2dp primary border on a 16% primary fill; the others get a 1dp outlineVariant
            // border on the surface color.
            Column(
                Modifier
                    .width(76.dp)
                    .clip(shape)
                    .background(
                        if (sel) colors.primary.copy(alpha = 0.16f) else colors.surface,
                    )
                    .border(
                        if (sel) 2.dp else 1.dp,
                        if (sel) colors.primary else colors.outlineVariant,
                        shape,
                    )
                    .selectable(
                        selected = sel,
                        role = Role.Tab,
                        onClick = { if (!sel) onPick(s.id) },
                    )
                    .padding(horizontal = 6.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                app.evravik.ui.stone.StoneArt(
                    s.seed, s.wornEye,
                    Modifier.size(52.dp, 38.dp),
                    glass = custody,
                    kind = s.kind,
                )
                Text(
                    s.name,
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.labelLarge,
                    color = if (sel) colors.primary else colors.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
internal fun SecretHint(status: String) {
    val txt = stringResource(
        if (status == "open") R.string.secret_locked_info
        else R.string.secret_next_needed
    )
    Text(
        txt,
        modifier = Modifier.padding(vertical = 12.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Must be composable because it calls stringResource. The `when` is an exhaustive expression over
 * the enum, so adding a Mode fails to compile until a label branch is added here.
 */
@Composable
internal fun newsModeLabel(mode: StoneNewsAlarm.Mode): String = when (mode) {
    StoneNewsAlarm.Mode.THREE -> stringResource(R.string.news_mode_three)
    StoneNewsAlarm.Mode.NOON -> stringResource(R.string.news_mode_noon)
    StoneNewsAlarm.Mode.OFF -> stringResource(R.string.news_mode_off)
}

/**
 * Lists Mode.entries in declaration order and marks the current mode. The dialog does not close
 * itself on a pick; onPick must hide it, as MeScreen's handler does. Choosing the current mode
 * still calls onPick.
 */
@Composable
internal fun NewsModeDialog(
    current: StoneNewsAlarm.Mode,
    onPick: (StoneNewsAlarm.Mode) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.back))
            }
        },
        title = { Text(stringResource(R.string.news_loc_hint)) },
        text = {
            Column {
                StoneNewsAlarm.Mode.entries.forEach { m ->
                    val sel = m == current
                    // The whole row is the selectable target, which gives a larger touch area and
                    // exposes radio-button semantics.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .selectable(sel, role = Role.RadioButton, onClick = { onPick(m) })
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A null onClick leaves the radio button to display state only, so a tap
                        // is handled once by the row.
                        RadioButton(selected = m == current, onClick = null)
                        Text(
                            newsModeLabel(m),
                            style = MaterialTheme.typography.bodyLarge,
                            modifier = Modifier.padding(start = 8.dp),
                        )
                    }
                }
            }
        },
    )
}
