/*
 * Compose screens for signing up and for logging in with an emailed code. RegisterScreen shows
 * either RegisterForm or LoginScreen, switching on a saveable flag that each side's button flips.
 * RegisterForm collects name, email, language, birth date and consent, gates its submit button
 * with registrationValid, and hands a normalized Registration to the caller. LoginScreen is a
 * two-step flow: Api.login requests a code for the address, then Api.verifyLogin checks it, with a
 * countdown gating resends. BirthDatePicker passes dates back as ISO strings read at UTC, and
 * LanguagePicker is shared by both forms.
 */
package app.evravik.ui.register

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.evravik.R
import app.evravik.data.remote.Api
import app.evravik.domain.usecase.validEmail
import app.evravik.ui.Languages
import app.evravik.ui.Legal
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Number of digits in a login code. */
const val LOGIN_CODE_LENGTH = 8

/** Minimum age to self-register. */
const val MIN_AGE = 16

/** Seconds before a login code may be requested again. */
private const val RESEND_AFTER_S = 60

/**
 * Every check must pass: a non-blank name, an email accepted by validEmail after trimming, a birth
 * date that is not after today, at least MIN_AGE full years of age, and consent. Period counts
 * only whole years, so someone born exactly 16 years before today passes, while one born a day
 * later gets 15 and fails. A future birth date is rejected by isAfter before the age is computed.
 * today defaults to the device clock, so the same inputs can change result across midnight unless
 * a fixed day is passed.
 */
fun registrationValid(
    name: String,
    email: String,
    birthDate: LocalDate?,
    consent: Boolean,
    today: LocalDate = LocalDate.now(),
): Boolean =
    name.isNotBlank() &&
        validEmail(email.trim()) &&
        birthDate != null &&
        !birthDate.isAfter(today) &&
        Period.between(birthDate, today).years >= MIN_AGE &&
        consent

/**
 * Entry point that picks between the registration form and the login screen; the login side is
 * reachable only when Api.enabled is true.
 */
@Composable
fun RegisterScreen(
    initialName: String,
    /** Open on the login screen. Only applies when [Api.enabled]. */
    startInLogin: Boolean = false,
    onRegister: (Registration) -> Unit,
    onLoggedIn: (email: String, language: String, res: Api.RegisterRes) -> Unit,
    /** Continue with Google; null when the button is not offered. */
    onGoogleSignIn: (() -> Unit)? = null,
) {
    // rememberSaveable keeps the chosen side across recreation; startInLogin is ignored when the
    // API is disabled.
    var login by rememberSaveable {
        mutableStateOf(startInLogin && Api.enabled)
    }
    if (login) {
        LoginScreen(
            onLoggedIn = onLoggedIn,
            alternativeLabel = R.string.login_to_register,
            onAlternative = { login = false },
            onGoogleSignIn = onGoogleSignIn,
        )
    } else {
        // Passing null for onLogin when the API is disabled hides the login button and its hint in
        // the form.
        RegisterForm(
            initialName = initialName,
            onRegister = onRegister,
            onLogin = if (Api.enabled) ({ login = true }) else null,
            onGoogleSignIn = onGoogleSignIn,
        )
    }
}

/**
 * Registration form; it never calls the API itself, only onRegister with the collected values.
 */
@Composable
private fun RegisterForm(
    initialName: String,
    onRegister: (Registration) -> Unit,
    onLogin: (() -> Unit)?,
    onGoogleSignIn: (() -> Unit)?,
) {
    val context = LocalContext.current
    var name by rememberSaveable { mutableStateOf(initialName) }
    var email by rememberSaveable { mutableStateOf("") }
    var language by rememberSaveable { mutableStateOf(Languages.current()) }
    // Birth date is held as the ISO string BirthDatePicker delivers and parsed on each
    // recomposition; null until the user picks a day.
    var birthStr by rememberSaveable { mutableStateOf<String?>(null) }
    var consent by rememberSaveable { mutableStateOf(false) }
    // Plain remember, so an open date dialog is not restored after recreation, unlike the form
    // fields.
    var picking by remember { mutableStateOf(false) }

    val birth = birthStr?.let { LocalDate.parse(it) }
    // Age is measured against the device's current date, the same default registrationValid uses.
    val age = birth?.let { Period.between(it, LocalDate.now()).years }
    // False while no date is picked, so the too-young warning appears only after a choice.
    val tooYoung = age != null && age < MIN_AGE
    val emailValid = validEmail(email.trim())
    // Drives only the submit button's enabled state; no message explains which check failed.
    val valid = registrationValid(name, email, birth, consent)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.anchor_q), style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.anchor_a), style = MaterialTheme.typography.displaySmall)
        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.reg_title), style = MaterialTheme.typography.headlineSmall)
        Text(
            stringResource(R.string.reg_intro),
            modifier = Modifier.padding(vertical = 8.dp),
            style = MaterialTheme.typography.bodyMedium,
        )

        if (onGoogleSignIn != null) {
            GoogleButton(onClick = onGoogleSignIn, modifier = Modifier.padding(vertical = 8.dp))
        }

        if (onLogin != null) {
            Button(
                onClick = onLogin,
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            ) { Text(stringResource(R.string.login_title)) }
            Text(
                stringResource(R.string.login_or_register),
                modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        LanguagePicker(language) { language = it }

        OutlinedTextField(
            value = name,
            onValueChange = { name = it.take(30) },
            label = { Text(stringResource(R.string.reg_name)) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )

        OutlinedTextField(
            value = email,
            onValueChange = { email = it.take(254) },
            label = { Text(stringResource(R.string.reg_email)) },
            modifier = Modifier.fillMaxWidth(),
            isError = email.isNotBlank() && !emailValid,
            supportingText = {
                if (email.isNotBlank() && !emailValid) Text(stringResource(R.string.reg_bad_email))
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
        )

        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.reg_birth), style = MaterialTheme.typography.labelMedium)
                // Formats in the device's medium date style; an em dash stands in until a date is
                // chosen.
                Text(
                    birth?.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)) ?: "—",
                )
            }
            OutlinedButton(onClick = { picking = true }) {
                Text(stringResource(R.string.reg_birth_pick))
            }
        }
        // Shown alongside the disabled submit button, which registrationValid also blocks for this
        // age.
        if (tooYoung) {
            Text(stringResource(R.string.reg_too_young), color = MaterialTheme.colorScheme.error)
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = consent, onCheckedChange = { consent = it })
            Text(stringResource(R.string.reg_consent), modifier = Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Legal pages open in the language selected in the form, not necessarily the device
            // language.
            TextButton(onClick = { Legal.open(context, Legal.Page.PRIVACY, language) }) {
                Text(stringResource(R.string.reg_privacy_link))
            }
            TextButton(onClick = { Legal.open(context, Legal.Page.TERMS, language) }) {
                Text(stringResource(R.string.reg_terms_link))
            }
        }

        // birth!! relies on the button being enabled only when registrationValid holds, which
        // requires a non-null birth date. Email is trimmed and lowercased with Locale.ROOT, so the
        // result does not vary with device locale; LoginScreen normalizes the same way.
        Button(
            onClick = {
                onRegister(Registration(name.trim(), email.trim().lowercase(Locale.ROOT), birth!!, language))
            },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            enabled = valid,
        ) { Text(stringResource(R.string.reg_submit)) }
    }

    // The picker is seeded with the current birth date and writes its ISO result straight into
    // birthStr.
    if (picking) BirthDatePicker(birth, { birthStr = it }) { picking = false }
}

/** The birth-date picker; [onPicked] gets the chosen day in ISO form, [onClose] closes it. */
@Composable
fun BirthDatePicker(birth: LocalDate?, onPicked: (String) -> Unit, onClose: () -> Unit) {
    // Material3's DatePicker works in UTC epoch millis, so the seed is the UTC start of the birth
    // day. The year range spans the last 110 years through the current one.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = birth?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli(),
        yearRange = IntRange(LocalDate.now().year - 110, LocalDate.now().year),
    )
    DatePickerDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = {
                state.selectedDateMillis?.let {
                    // Reading the millis back at UTC gives the same calendar day the picker
                    // showed; a local zone west of UTC would yield the previous day.
                    onPicked(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString())
                }
                onClose()
            }) { Text(stringResource(android.R.string.ok)) }
        },
    ) { DatePicker(state = state) }
}

/** Code-entry login: [Api.login] sends a code to the address, [Api.verifyLogin] checks it. */
@Composable
fun LoginScreen(
    onLoggedIn: (email: String, language: String, res: Api.RegisterRes) -> Unit,
    /** Label of the button that leads to [onAlternative]. */
    @StringRes alternativeLabel: Int,
    onAlternative: () -> Unit,
    /** Continue with Google (see [RegisterScreen]); null = not offered. */
    onGoogleSignIn: (() -> Unit)? = null,
    /** Email the field starts with. */
    initialEmail: String = "",
    /** Optional message shown above the form. */
    @StringRes notice: Int? = null,
) {
    // Coroutines launched here are cancelled when the screen leaves the composition.
    val scope = rememberCoroutineScope()
    var email by rememberSaveable { mutableStateOf(initialEmail) }
    var language by rememberSaveable { mutableStateOf(Languages.current()) }
    var codeSent by rememberSaveable { mutableStateOf(false) }
    var code by rememberSaveable { mutableStateOf("") }
    // busy and errorRes are not saveable, so after recreation the spinner and any error message
    // are gone.
    var busy by remember { mutableStateOf(false) }
    var errorRes by remember { mutableStateOf<Int?>(null) }
    // Seconds until a code may be resent; counts down once per second.
    var resendIn by remember { mutableIntStateOf(0) }
    // The effect is keyed on the boolean, not the count, so it starts when resendIn becomes
    // positive and is not restarted by each decrement. Setting 60 gives sixty one-second steps
    // down to 0, at which point the key turns false and the loop ends. resendIn uses remember, so
    // after recreation the countdown is 0 while codeSent is restored.
    LaunchedEffect(resendIn > 0) { while (resendIn > 0) { delay(1_000); resendIn-- } }
    val emailValid = validEmail(email.trim())

    // Used both for the first request and for resends; clears any earlier error before the
    // request.
    fun send() {
        busy = true
        errorRes = null
        scope.launch {
            try {
                // The address is normalized the same way as in verify, so the code is requested
                // and checked for the same string.
                Api.login(email.trim().lowercase(Locale.ROOT), language)
                // Only a successful request moves to the code step and starts the resend
                // countdown.
                codeSent = true
                resendIn = RESEND_AFTER_S
            } catch (e: Api.ApiException) {
                // Any failure to request a code is reported as offline.
                errorRes = R.string.login_offline
            }
            // Runs after both success and a caught ApiException, re-enabling the buttons.
            busy = false
        }
    }

    // Checks the entered code; on success the caller gets the normalized email, the selected
    // language and the server result.
    fun verify() {
        busy = true
        errorRes = null
        scope.launch {
            try {
                val res = Api.verifyLogin(email.trim().lowercase(Locale.ROOT), code)
                onLoggedIn(email.trim().lowercase(Locale.ROOT), language, res)
            } catch (e: Api.ApiException) {
                // 0 = we never got a reply (offline/timeout) - not a wrong code.
                errorRes = if (e.code == 0) R.string.login_offline else R.string.login_invalid
                // Only an invalid_code error clears the field; other failures keep the typed code
                // so it can be resubmitted.
                if (e.error == "invalid_code") code = ""
            }
            busy = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(24.dp))
        Text(stringResource(R.string.login_title), style = MaterialTheme.typography.headlineMedium)
        notice?.let {
            Text(
                stringResource(it),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        if (onGoogleSignIn != null) GoogleButton(onClick = onGoogleSignIn)
        // The email step is shown until a code has been sent; the code step replaces it
        // afterwards.
        if (!codeSent) {
            Text(
                stringResource(R.string.login_intro),
                style = MaterialTheme.typography.bodyMedium,
            )
            LanguagePicker(language) { language = it }
            OutlinedTextField(
                value = email,
                onValueChange = { email = it.take(254) },
                label = { Text(stringResource(R.string.reg_email)) },
                modifier = Modifier.fillMaxWidth(),
                isError = email.isNotBlank() && !emailValid,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
            )
            errorRes?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
            // Enabled only for a valid address and while no request is running, which prevents
            // overlapping sends.
            Button(
                onClick = ::send,
                modifier = Modifier.fillMaxWidth(),
                enabled = emailValid && !busy,
            ) { Text(stringResource(R.string.login_send)) }
        } else {
            Text(
                stringResource(R.string.login_code_sent, email.trim()),
                style = MaterialTheme.typography.bodyMedium,
            )
            OutlinedTextField(
                value = code,
                onValueChange = { code = it.filter(Char::isDigit).take(LOGIN_CODE_LENGTH) },
                label = { Text(stringResource(R.string.login_code)) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.headlineSmall,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
            )
            errorRes?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = ::verify,
                modifier = Modifier.fillMaxWidth(),
                enabled = code.length == LOGIN_CODE_LENGTH && !busy,
            ) { Text(stringResource(R.string.login_submit)) }
            // Resend, disabled while the [RESEND_AFTER_S] countdown runs.
            TextButton(
                onClick = ::send,
                enabled = resendIn == 0 && !busy,
            ) { Text(if (resendIn > 0) stringResource(R.string.login_resend_wait, resendIn) else stringResource(R.string.login_resend)) }
            // Returns to the email step with the address kept; a running countdown continues but
            // gates only the resend button.
            TextButton(onClick = { codeSent = false; code = ""; errorRes = null }) {
                Text(stringResource(R.string.login_other_email))
            }
        }

        // Shown beneath whichever step is active while a send or verify is in flight.
        if (busy) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
        }

        Spacer(Modifier.height(8.dp))
        // The caller chooses both the label and the action, for example the switch back to
        // RegisterForm.
        TextButton(onClick = onAlternative) { Text(stringResource(alternativeLabel)) }
    }
}

/**
 * Read-only dropdown that shows the display name of the current code and reports the picked code
 * through onPick; the caller owns the selected value.
 */
@Composable
private fun LanguagePicker(language: String, onPick: (String) -> Unit) {
    // Open state is local and not saved, so the menu closes on recreation.
    var langOpen by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = langOpen, onExpandedChange = { langOpen = it }) {
        OutlinedTextField(
            value = Languages.name(language),
            onValueChange = {},
            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
            readOnly = true,
            label = { Text(stringResource(R.string.reg_language)) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = langOpen) },
        )
        ExposedDropdownMenu(expanded = langOpen, onDismissRequest = { langOpen = false }) {
            // Only the first two components of each entry are used, as the code and its display
            // name; the third is ignored.
            Languages.supported.forEach { (code, name, _) ->
                DropdownMenuItem(
                    text = { Text(name) },
                    onClick = { onPick(code); langOpen = false },
                )
            }
        }
    }
}
