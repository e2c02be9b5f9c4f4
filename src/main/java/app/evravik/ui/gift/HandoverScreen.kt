/*
 * Shows a form for handing a stone to a recipient by email, then a confirmation once the handover
 * succeeds. Field input and release choices live in local Compose state. The button launches a
 * coroutine that may encrypt and upload released content through ParcelIo, then calls Api.handover
 * with the upload reference. On success the screen switches to the sent view and may show the key;
 * API errors become string resources shown above the button.
 */
package app.evravik.ui.gift

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.evravik.R
import app.evravik.data.nearby.ParcelIo
import app.evravik.data.remote.Api
import app.evravik.data.remote.Parcels
import app.evravik.domain.model.Stone
import app.evravik.domain.usecase.Release
import app.evravik.domain.usecase.validEmail
import app.evravik.ui.SubScreen
import app.evravik.ui.stone.StoneView
import app.evravik.ui.trade.KeyDialog
import app.evravik.ui.trade.ReleaseSection
import app.evravik.ui.trade.releasedContent
import kotlinx.coroutines.launch

@Composable
fun HandoverScreen(stone: Stone, token: String?, parcels: ParcelIo?, onDone: () -> Unit, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The text fields use rememberSaveable, so typed input survives configuration changes, while
    // release, busy, error, sent and key use remember and reset.
    var email by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var message by rememberSaveable { mutableStateOf("") }
    var release by remember { mutableStateOf(Release()) }
    var busy by remember { mutableStateOf(false) }
    // Holds a string resource id rather than text, resolved with stringResource when displayed.
    var error by remember { mutableStateOf<Int?>(null) }
    var sent by remember { mutableStateOf(false) }
    // Set only after a successful handover that uploaded a parcel; the key dialog shows while it
    // is non-null, and dismissing it clears it.
    var key by remember { mutableStateOf<String?>(null) }

    SubScreen(title = stringResource(R.string.handover_title), onBack = onBack) {
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            StoneView(stone, Modifier.fillMaxWidth().height(140.dp))

            // Once sent, the confirmation replaces the form, and return@Column stops the rest of
            // the column from composing.
            if (sent) {
                Text(stringResource(R.string.handover_sent, stone.name), style = MaterialTheme.typography.bodyLarge)
                Button(onDone, Modifier.fillMaxWidth(), content = { Text(stringResource(R.string.done)) })
                key?.let { KeyDialog(it, onDismiss = { key = null }) }
                return@Column
            }

            Text(stringResource(R.string.handover_intro, stone.name), style = MaterialTheme.typography.bodyMedium)

            // take(254) caps the length; the field is marked as an error only when it is non-blank
            // and the trimmed text fails validEmail, so an empty field shows no error.
            OutlinedTextField(
                email, { email = it.take(254) }, Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.gift_email)) }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                isError = email.isNotBlank() && !validEmail(email.trim()),
            )
            OutlinedTextField(
                name, { name = it.take(30) }, Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.gift_name)) }, singleLine = true,
            )
            OutlinedTextField(
                message, { message = it.take(GIFT_MESSAGE_MAX) }, Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.gift_message)) }, minLines = 2, maxLines = 4,
            )

            ReleaseSection(stone, release, { release = it })

            error?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }

            // Enabled only for a valid trimmed email while no request is running, so a second tap
            // cannot start a parallel handover.
            Button(
                onClick = {
                    if (token == null) { error = R.string.gift_need_account; return@Button }
                    busy = true; error = null
                    scope.launch {
                        // ref stays null when there is no released content or no ParcelIo, and the
                        // handover is then sent without a parcel reference.
                        var ref: String? = null; var keyB64: String? = null
                        try {
                            val content = releasedContent(ctx, stone, release)
                            if (content != null) {
                                // The key from Parcels.newKey encrypts the content before
                                // ParcelIo.upload, and the upload result becomes ref.
                                keyB64 = Parcels.newKey()
                                val p = parcels
                                if (p != null && keyB64 != null) { ref = p.upload(Parcels.encrypt(content, keyB64)) }
                            }
                            // The email is trimmed and lowercased, and a blank name or message is
                            // sent as null.
                            Api.handover(token, Api.HandoverReq(
                                stone.id, email.trim().lowercase(),
                                name.trim().ifEmpty { null }, message.trim().ifEmpty { null }, ref))
                            // The key is exposed only when ref is set, so without an upload no key
                            // dialog appears.
                            key = if (ref != null) keyB64 else null; sent = true
                        } catch (e: Api.ApiException) {
                            // code 0 is checked first, so it reads as offline whatever the error
                            // string says; unrecognised errors fall back to gift_err_other.
                            error = when {
                                e.code == 0 -> R.string.login_offline
                                e.error == "offer_open" -> R.string.trade_err_offer_open
                                e.error == "secret_locked" -> R.string.secret_locked_info
                                e.error == "secret_next_missing" -> R.string.secret_next_needed
                                e.error == "handover_too_early" -> R.string.handover_too_early
                                e.error == "own_gift" -> R.string.gift_err_own
                                e.error == "in_custody" -> R.string.trade_err_custody
                                else -> R.string.gift_err_other
                            }
                        }
                        // Reached after success or after a mapped ApiException, re-enabling the
                        // button and hiding the spinner.
                        busy = false
                    }
                },
                enabled = validEmail(email.trim()) && !busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.handover_prepare)) }

            if (busy) CircularProgressIndicator()
        }
    }
}
