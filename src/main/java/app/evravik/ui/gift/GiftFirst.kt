/*
 * Draws the gift flow before sign-in from one shared GiftFlowState: GiftFirstScreen reads
 * state.step and renders the matching body, handing FORM to GiftForm and CODE to CodeStep. Typing
 * and toggles write state fields directly, while network-like actions (check, accept,
 * submitForm, sendLogin, submitCode, resend) are suspend calls launched on a
 * composition-bound scope. The flow ends when state.result turns non-null, which is forwarded to
 * onDone. Back presses first ask state.back() to step back and call onCancel only when it returns
 * false. GiftWelcomeDialog stands apart and is shown by callers after a gift is accepted.
 */
package app.evravik.ui.gift

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.evravik.R
import app.evravik.domain.usecase.GiftCodes
import app.evravik.domain.usecase.validEmail
import app.evravik.ui.Legal
import app.evravik.ui.adopt.KindGallery
import app.evravik.ui.stone.GiftBox
import app.evravik.ui.stone.LiveStone
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Seconds before CodeStep enables its resend button; the countdown restarts from this value after
 * every resend.
 */
private const val RESEND_AFTER_S = 60

/**
 * Gift-first flow before auth: CHECKING / REDEEMING (spinner), ENTER (type or paste a code),
 * INVALID / REDEEMED, OFFER (the gifted stone), then FORM or LOGIN and CODE.
 */
@Composable
fun GiftFirstScreen(
    state: GiftFlowState,
    onDone: (GiftResult) -> Unit,
    onCancel: (fromOffer: Boolean) -> Unit,
    language: String,
) {
    // Coroutines launched from the buttons below run in this scope, so they are cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // When true, the whole screen is replaced by the gallery through the early return below; held
    // with remember, so it does not survive a configuration change.
    var pickingStone by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once per entry into composition, and it starts the check only if
    // the state is still at CHECKING, so returning to the screen at a later step does not check
    // again.
    LaunchedEffect(Unit) { if (state.step == GiftStep.CHECKING) state.check() }
    // Fires whenever result changes; a null result is ignored, and the same non-null value twice
    // in a row does not call onDone again.
    LaunchedEffect(state.result) { state.result?.let { onDone(it) } }

    // Steps back within the flow; leaves it only when there is nothing to go back to.
    fun cancelFromForm() { if (!state.back()) onCancel(false) }

    // Order matters: an open gallery is closed first; otherwise state.back() is called for its
    // side effect, and only a false answer leaves the flow, passing whether the user was on the
    // offer so callers can tell skip from plain back.
    BackHandler {
        when {
            pickingStone -> pickingStone = false
            !state.back() -> onCancel(state.step == GiftStep.OFFER)
        }
    }

    // The gallery takes over the full screen; returning here skips the Column entirely.
    if (pickingStone) {
        // The picked kind and seed replace the offered stone.
        KindGallery(
            R.string.gallery_choose,
            "three",
            { k, seed ->
                state.kind = k.id
                state.seed = seed
                // Clearing the flag returns to the flow at the unchanged step, where the offer now
                // draws the newly chosen stone.
                pickingStone = false
            },
            { pickingStone = false },
        )
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Preview may be null; the offer step falls back to empty or placeholder text in that
        // case.
        val p = state.preview
        when (state.step) {
            // Both steps show the same waiting body; the bottom spinner skips these steps so only
            // one spinner appears.
            GiftStep.CHECKING, GiftStep.REDEEMING -> Waiting()

            GiftStep.ENTER -> {
                // Leaves the flow directly instead of going through state.back().
                TextButton(onClick = { onCancel(false) }) { Text(stringResource(R.string.back)) }
                Text(stringResource(R.string.gift_onb_enter_title), style = MaterialTheme.typography.headlineMedium)
                Text(
                    stringResource(R.string.gift_onb_enter_intro),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Example of the cap: "abcd-efgh-ijkl-mnop-q" becomes "ABCD-EFGH-IJKL-MNOP-",
                // because only letters and digits count toward the 16.
                OutlinedTextField(
                    value = state.code,
                    onValueChange = {
                        // Allow separators while typing, but cap the letters and digits.
                        var kept = 0
                        state.code = it.uppercase().filter { c -> c == '-' || c == ' ' || c.isLetterOrDigit() && ++kept <= 16 }
                    },
                    label = { Text(stringResource(R.string.gift_onb_enter_label)) },
                    textStyle = MaterialTheme.typography.titleLarge.copy(fontFamily = FontFamily.Monospace),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Assigning state.code here bypasses onValueChange, so the typing filter and
                    // 16-character cap do not apply; GiftCodes.pretty formats the pasted text
                    // instead. A null clipboard read changes nothing and keeps the current error.
                    OutlinedButton(onClick = {
                        GiftClipboard.read(ctx)?.let { state.code = GiftCodes.pretty(it); state.error = null }
                    }) { Text(stringResource(R.string.gift_paste)) }
                }
                ErrorText(state.error)
                // Validity is left to GiftCodes.normalize; the field only filters characters, so
                // the button stays disabled until normalize accepts the code.
                val ready = !state.busy && GiftCodes.normalize(state.code) != null
                Button(
                    onClick = { scope.launch { state.check() } },
                    enabled = ready,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.gift_onb_enter_open)) }
            }

            // Invalid and already-redeemed codes share one body; only the headline resource
            // depends on the step.
            GiftStep.INVALID, GiftStep.REDEEMED -> {
                Spacer(Modifier.height(32.dp))
                GiftBox(modifier = Modifier.fillMaxWidth().height(120.dp))
                Text(
                    stringResource(
                        if (state.step == GiftStep.REDEEMED) R.string.gift_onb_redeemed
                        else R.string.gift_onb_invalid,
                    ),
                    style = MaterialTheme.typography.titleMedium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                ErrorText(state.error)
                // Returns straight to ENTER without clearing state.code, so the user can correct
                // the code they typed.
                Button(onClick = {
                    state.step = GiftStep.ENTER
                    state.error = null
                }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.gift_code_typed)) }
                TextButton(
                    onClick = { onCancel(false) },
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                ) { Text(stringResource(R.string.back)) }
            }

            GiftStep.OFFER -> {
                Spacer(Modifier.height(8.dp))
                Text(
                    stringResource(R.string.gift_onb_label),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    stringResource(R.string.gift_onb_title),
                    style = MaterialTheme.typography.displaySmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                if (p != null) {
                    Text(
                        stringResource(R.string.gift_onb_from, p.fromName),
                        style = MaterialTheme.typography.titleLarge,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // A handed-over stone shows the gift box and names from the preview, with an empty
                // sender and "…" as the stone name when the preview is null; only the other branch
                // offers the stone picker.
                if (state.handover) {
                    GiftBox(modifier = Modifier.fillMaxWidth().height(180.dp))
                    Text(stringResource(R.string.gift_onb_handover, p?.fromName ?: "", p?.stoneName ?: "…"), style = MaterialTheme.typography.bodyLarge)
                } else {
                    Box(modifier = Modifier.fillMaxWidth().height(220.dp)) {
                        // Uses the same rarity string as the gallery, so a newly picked stone is
                        // drawn the same way it was shown there.
                        LiveStone(
                            seed = state.seed,
                            eye = "three",
                            modifier = Modifier.fillMaxSize(),
                            kind = state.kind,
                        )
                    }
                    TextButton(
                        onClick = { pickingStone = true },
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                    ) { Text(stringResource(R.string.gift_pick_different)) }
                    Text(
                        stringResource(R.string.gift_onb_paid),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                if (p?.hasMessage == true) {
                    // Only says that a message exists, never its text.
                    Text(
                        stringResource(R.string.gift_onb_message, p.fromName),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                if (p?.carries == true) {
                    Text(
                        stringResource(R.string.gift_onb_carries, p.fromName),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                Text(
                    stringResource(R.string.gift_friends_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                ErrorText(state.error)
                // Disabled while busy, so a second tap cannot start another accept.
                Button(
                    onClick = { scope.launch { state.accept() } },
                    enabled = !state.busy,
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                ) { Text(stringResource(R.string.gift_onb_accept)) }
                // Passes true, the same value the back handler sends when backing out of the
                // offer.
                TextButton(
                    onClick = { onCancel(true) },
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                ) { Text(stringResource(R.string.gift_onb_skip)) }
            }

            // The form's back goes through cancelFromForm, so it steps back inside the flow before
            // leaving it.
            GiftStep.FORM -> GiftForm(state, language, { scope.launch { state.submitForm() } }, { cancelFromForm() })
            GiftStep.LOGIN -> {
                TextButton(onClick = { cancelFromForm() }) { Text(stringResource(R.string.back)) }
                Text(stringResource(R.string.login_title), style = MaterialTheme.typography.headlineMedium)
                Text(
                    stringResource(R.string.login_intro),
                    style = MaterialTheme.typography.bodyMedium,
                )
                EmailField(state)
                ErrorText(state.error)
                // The email is trimmed only for this check; the stored text keeps its whitespace.
                val ready = !state.busy && validEmail(state.email.trim())
                Button(
                    onClick = { scope.launch { state.sendLogin() } },
                    enabled = ready,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.login_send)) }
            }

            // Submit and resend each launch their own coroutine; CodeStep owns the resend
            // countdown.
            GiftStep.CODE -> CodeStep(state, { scope.launch { state.submitCode() } }, { scope.launch { state.resend() } }, { cancelFromForm() })
        }

        // Shows progress under the current body for every busy step except the two already drawn
        // by Waiting.
        if (state.busy && state.step != GiftStep.CHECKING && state.step != GiftStep.REDEEMING) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
        }
    }
}

/**
 * Full-width placeholder shown while a code is checked or redeemed.
 */
@Composable
private fun Waiting() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 96.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        GiftBox(modifier = Modifier.fillMaxWidth().height(140.dp))
        CircularProgressIndicator()
        Text(
            stringResource(R.string.gift_onb_wait),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Errors are held as string resource ids; null draws nothing and takes no space.
 */
@Composable
private fun ErrorText(errorRes: Int?) {
    if (errorRes != null) {
        Text(
            stringResource(errorRes),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.error,
        )
    }
}

/**
 * Shared by the form and login steps; the error state appears only for non-blank text, so an empty
 * field is not marked red, and input is capped at 254 characters.
 */
@Composable
private fun EmailField(state: GiftFlowState) {
    val emailOk = validEmail(state.email.trim())
    OutlinedTextField(
        value = state.email,
        onValueChange = { state.email = it.take(254) },
        label = { Text(stringResource(R.string.reg_email)) },
        supportingText = {
            if (state.email.isNotBlank() && !emailOk) Text(stringResource(R.string.reg_bad_email))
        },
        isError = state.email.isNotBlank() && !emailOk,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Registration form of the gift flow: email, birth date, names, consent and legal links. */
@Composable
private fun GiftForm(
    s: GiftFlowState,
    language: String,
    onSubmit: () -> Unit,
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    // Controls the date dialog; held only for this composition.
    var picker by remember { mutableStateOf(false) }
    TextButton(onClick = onBack) { Text(stringResource(R.string.back)) }
    // postSend switches the title and intro text to the post-auth variants.
    Text(
        stringResource(if (s.postSend) R.string.post_auth_title else R.string.gift_onb_form_title),
        style = MaterialTheme.typography.headlineMedium,
    )
    Text(
        stringResource(if (s.postSend) R.string.post_auth_intro else R.string.gift_onb_form_intro),
        style = MaterialTheme.typography.bodyMedium,
    )
    if (s.postSend) {
        Text(
            stringResource(R.string.post_auth_waits),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.primary,
        )
    }
    EmailField(s)

    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(stringResource(R.string.reg_birth), style = MaterialTheme.typography.labelMedium)
            // A missing birth date shows a dash; otherwise it is formatted with the medium
            // localized style of the default locale.
            Text(
                s.birth?.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)) ?: "—",
            )
        }
        OutlinedButton(onClick = { picker = true }) {
            Text(stringResource(R.string.reg_birth_pick))
        }
    }
    // tooYoung is decided by the state from the chosen birth date; this only shows the warning.
    if (s.tooYoung) {
        Text(stringResource(R.string.reg_too_young), color = MaterialTheme.colorScheme.error)
    }

    // The stone name is only editable when the stone isn't handed over.
    if (!s.handover) {
        // Stone name is capped at 30 characters, like the owner name below.
        OutlinedTextField(
            value = s.stoneName,
            onValueChange = { s.stoneName = it.take(30) },
            label = { Text(stringResource(R.string.gift_stone_name)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }

    OutlinedTextField(
        value = s.ownerName,
        onValueChange = { s.ownerName = it.take(30) },
        label = { Text(stringResource(R.string.gift_gift_owner)) },
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )

    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = s.consent, onCheckedChange = { s.consent = it })
        Text(stringResource(R.string.reg_consent), style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
    }
    Column {
        // The legal pages open in the language passed into the screen, not the device locale.
        TextButton(onClick = { Legal.open(ctx, Legal.Page.PRIVACY, language) }) { Text(stringResource(R.string.settings_privacy)) }
        TextButton(onClick = { Legal.open(ctx, Legal.Page.TERMS, language) }) { Text(stringResource(R.string.legal_terms)) }
    }

    ErrorText(s.error)
    // Whether the form is complete is decided by formValid in the state; the button also stays off
    // while busy.
    Button(
        onClick = onSubmit,
        enabled = s.formValid && !s.busy,
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
    ) { Text(stringResource(R.string.gift_onb_form_submit)) }
    // Clears the error first so a form error is not carried onto the login step.
    TextButton(
        onClick = { s.error = null; s.step = GiftStep.LOGIN },
    ) { Text(stringResource(R.string.reg_have_account)) }

    if (picker) {
        // The birth date is turned into millis at UTC midnight, and the confirm button converts
        // back with UTC too, so the same day round-trips; mixing in a local zone on one side could
        // shift it by a day. The year range runs from the current year minus 110 up to the current
        // year.
        val pickerState = rememberDatePickerState(
            initialSelectedDateMillis = s.birth?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli(),
            yearRange = (LocalDate.now().year - 110)..LocalDate.now().year,
        )
        DatePickerDialog(
            onDismissRequest = { picker = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let {
                        s.birth = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()
                    }
                    picker = false
                }) { Text(stringResource(android.R.string.ok)) }
            },
        ) { DatePicker(state = pickerState) }
    }
}

@Composable
private fun CodeStep(
    s: GiftFlowState,
    onSubmit: () -> Unit,
    onResend: () -> Unit,
    onBack: () -> Unit,
) {
    // Starts at 60 each time CodeStep enters composition. The effect key is cooldown > 0: while
    // counting, changes keep the key true and do not restart the loop; at 0 it flips false, and a
    // resend setting 60 flips it true again, launching a new 60-second countdown.
    var cooldown by remember { mutableIntStateOf(RESEND_AFTER_S) }
    LaunchedEffect(cooldown > 0) {
        while (cooldown > 0) {
            delay(1000)
            cooldown -= 1
        }
    }
    TextButton(onClick = onBack) { Text(stringResource(R.string.back)) }
    Text(stringResource(R.string.gift_onb_code_title), style = MaterialTheme.typography.headlineMedium)
    // A notice from the state overrides the default text, which differs for a code sent by
    // registration or by login and names the email it went to.
    Text(
        s.notice?.let { stringResource(it) } ?: stringResource(
            if (s.sentByRegister) R.string.gift_onb_code_sent else R.string.login_code_sent,
            s.email,
        ),
        style = MaterialTheme.typography.bodyMedium,
    )
    // Only digits are kept, up to five, so "12 34-5" becomes "12345"; reaching five digits clears
    // an earlier error.
    OutlinedTextField(
        value = s.pin,
        onValueChange = {
            s.pin = it.filter(Char::isDigit).take(5)
            if (s.pin.length == 5) s.error = null
        },
        label = { Text(stringResource(R.string.login_code)) },
        textStyle = MaterialTheme.typography.headlineSmall,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    ErrorText(s.error)
    // Enabled only with exactly five digits and when not busy.
    Button(
        onClick = onSubmit,
        enabled = s.pin.length == 5 && !s.busy,
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
    ) { Text(stringResource(R.string.gift_onb_code_open)) }
    // The countdown restarts as soon as resend is tapped, whatever the outcome of resend.
    TextButton(
        onClick = { onResend(); cooldown = RESEND_AFTER_S },
        enabled = cooldown == 0 && !s.busy,
    ) {
        // Shows the seconds left while counting down, then the plain resend label.
        Text(
            if (cooldown > 0) stringResource(R.string.login_resend_wait, cooldown)
            else stringResource(R.string.login_resend),
        )
    }
}

/** Welcome dialog after a gifted stone is accepted; the sender's message shows only when both it and the
 *  sender's name are present. */
@Composable
fun GiftWelcomeDialog(stoneName: String, fromName: String?, message: String?, onDismiss: () -> Unit) {
    // Tapping outside, pressing back and the confirm button all call onDismiss; blank name or
    // message count as absent, and the message is shown inside „“ quotes.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.gift_welcome_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.gift_welcome_text, stoneName), style = MaterialTheme.typography.bodyLarge)
                if (!message.isNullOrBlank() && !fromName.isNullOrBlank()) {
                    Text(stringResource(R.string.gift_welcome_from, fromName), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
                    Text("„$message“", style = MaterialTheme.typography.bodyMedium)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.gift_welcome_open)) }
        },
    )
}
