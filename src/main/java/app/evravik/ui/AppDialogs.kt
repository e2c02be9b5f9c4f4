package app.evravik.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.evravik.R
import app.evravik.ui.register.BirthDatePicker
import app.evravik.domain.model.Stone
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.delay

/** A step the app asks about before taking it, as it cannot be undone. */
enum class Confirmation { SwitchAccount, LogOut, Pile }

/**
 * Asks for [asked]: switching to another account, logging out, or putting [stone] on the pile.
 * A switch or log-out tells of the [lost] stones that have not reached the server.
 * Yes runs [onYes]; either answer closes the question through [onClose].
 */
@Composable
fun ConfirmationDialog(asked: Confirmation, stone: Stone?, lost: Int, onYes: () -> Unit, onClose: () -> Unit) {
    val (question, yes) = when (asked) {
        Confirmation.SwitchAccount -> stringResource(R.string.switch_confirm) to R.string.switch_yes
        Confirmation.LogOut -> stringResource(R.string.logout_confirm) to R.string.menu_logout
        Confirmation.Pile -> stringResource(R.string.pile_confirm, stone?.name ?: "") to R.string.pile_yes
    }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = { onClose(); onYes() }) { Text(stringResource(yes)) }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text(stringResource(R.string.settings_cancel)) }
        },
        text = {
            Column {
                Text(question)
                if (lost > 0 && asked != Confirmation.Pile) Text(pluralStringResource(R.plurals.local_stones_lost, lost, lost))
            }
        },
    )
}

/**
 * Completes a profile the server lacks (after a Google sign-in): the birth date goes to
 * [onSave]; [error] holds a text id of the last failure, [busy] is set while saving.
 */
@Composable
fun ProfileDialog(error: MutableState<Int?>, busy: MutableState<Boolean>, onSave: (String) -> Unit) {
    // The ISO form of the picked date, such as "2008-03-15".
    var birth by rememberSaveable { mutableStateOf<String?>(null) }
    var picking by rememberSaveable { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { },
        title = { Text(stringResource(R.string.profile_title)) },
        text = {
            Column {
                Text(stringResource(R.string.profile_text))
                Text(
                    birth?.let { LocalDate.parse(it).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)) } ?: "—",
                    modifier = Modifier.padding(top = 8.dp),
                )
                OutlinedButton(onClick = { picking = true }) { Text(stringResource(R.string.reg_birth_pick)) }
                error.value?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { birth?.let { busy.value = true; error.value = null; onSave(it) } },
                enabled = birth != null && !busy.value,
            ) { Text(stringResource(R.string.profile_submit)) }
        },
    )
    if (picking) BirthDatePicker(null, { birth = it }) { picking = false }
}

/**
 * Asks whether the app may use the location; yes also asks Android for the coarse location.
 * The answer goes to [onAnswer].
 */
@Composable
fun LocationConsentDialog(onAnswer: (Boolean) -> Unit) {
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    AlertDialog(
        onDismissRequest = { },
        title = { Text(stringResource(R.string.loc_title)) },
        text = { Text(stringResource(R.string.loc_text)) },
        confirmButton = {
            TextButton(onClick = {
                onAnswer(true)
                permission.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
            }) { Text(stringResource(R.string.loc_yes)) }
        },
        dismissButton = {
            TextButton(onClick = { onAnswer(false) }) { Text(stringResource(R.string.loc_no)) }
        },
    )
}

/** How long the stone rings before its call counts as missed: one minute. */
private const val RING_MS = 60_000L

/**
 * The stone's calling mode, opened from its notification: the stone calls, and once the call has
 * rung out it tells that it called. Closing it runs [onSeen].
 */
@Composable
fun CallingMode(stone: Stone?, onSeen: () -> Unit) {
    var missed by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) { delay(RING_MS); missed = true }
    AlertDialog(
        onDismissRequest = onSeen,
        title = stone?.let { { Text(it.name) } },
        text = { Text(stringResource(if (missed) R.string.calling_after else R.string.calling_said)) },
        confirmButton = {
            TextButton(onClick = onSeen) { Text(stringResource(android.R.string.ok)) }
        },
    )
}
