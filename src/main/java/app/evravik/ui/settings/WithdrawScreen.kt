/*
 * Shows a form for asking to withdraw, with name, email, an optional choice among the account's
 * orders and a free note, then swaps to a confirmation once the server answers. When a token is
 * present, the account's orders load in a LaunchedEffect. The submit button calls submit, which
 * fires Api.withdraw in the screen's coroutine scope and writes the outcome back into the shared
 * state holders: done for success, error for a failure message, and busy while the request runs.
 * The text fields and order choice use rememberSaveable, so they survive recreation. The loaded
 * orders, busy flag, error and confirmation use plain remember and start over.
 */
package app.evravik.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable

import app.evravik.R
import app.evravik.data.remote.Api
import app.evravik.domain.model.AppData
import app.evravik.domain.usecase.validEmail
import app.evravik.ui.SubScreen

import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The form may submit only with a name of at most 100 characters and a valid email. */
internal fun withdrawalValid(name: String, email: String): Boolean =
    name.isNotBlank() && name.trim().length <= 100 && validEmail(email.trim())

@Composable
fun WithdrawScreen(data: AppData, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Null when there is no account; then no orders are fetched and submit sends a null token.
    val token = data.account?.token

    val name = rememberSaveable { mutableStateOf(data.ownerName) }
    val email = rememberSaveable { mutableStateOf(data.account?.email.orEmpty()) }
    val orderId = rememberSaveable { mutableStateOf<String?>(null) }
    val note = rememberSaveable { mutableStateOf("") }

    val orders = remember { mutableStateOf<List<Api.Order>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<Int?>(null) }
    val done = remember { mutableStateOf<Api.WithdrawalRes?>(null) }

    // Keyed on token, so the fetch runs again if the token changes. A failed fetch is dropped, the
    // list stays empty and the order section stays hidden.
    LaunchedEffect(token) {
        val t = token ?: return@LaunchedEffect
        runCatching { Api.orders(t) }.onSuccess { orders.value = it }
    }

    SubScreen(title = stringResource(R.string.withdraw_title), onBack = onBack) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Once done holds a response, only the confirmation is drawn, and return@Column skips
            // the whole form.
            val result = done.value
            if (result != null) {
                Text(stringResource(R.string.withdraw_done_title), style = MaterialTheme.typography.titleLarge)
                Text(
                    stringResource(
                        R.string.withdraw_done_text,
                        DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM).format(Date(result.receivedAt)),
                        result.email,
                    ),
                    style = MaterialTheme.typography.bodyLarge,
                )
                return@Column
            }

            Text(stringResource(R.string.withdraw_intro), style = MaterialTheme.typography.bodyMedium)

            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it.take(100) },
                label = { Text(stringResource(R.string.withdraw_name)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            val emailValue = email.value
            OutlinedTextField(
                value = emailValue,
                onValueChange = { email.value = it.take(254) },
                label = { Text(stringResource(R.string.withdraw_email)) },
                singleLine = true,
                isError = emailValue.isNotBlank() && !validEmail(emailValue.trim()),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
            )

            if (orders.value.isNotEmpty()) {
                Text(stringResource(R.string.withdraw_order), style = MaterialTheme.typography.titleSmall)
                // A null orderId stands for the "none" choice, which is also the starting
                // selection.
                OrderChoice(stringResource(R.string.withdraw_order_none), orderId.value == null) {
                    orderId.value = null
                }
                orders.value.forEach { order ->
                    OrderChoice(orderLabel(order), orderId.value == order.id) { orderId.value = order.id }
                }
            }

            OutlinedTextField(
                value = note.value,
                onValueChange = { note.value = it.take(1000) },
                label = { Text(stringResource(R.string.withdraw_note)) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = false,
                minLines = 2,
            )

            // error holds a string resource id, which is turned into text here.
            error.value?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }

            // Checking busy disables the button while a request is in flight, so a second tap
            // cannot send a duplicate.
            val canSubmit = withdrawalValid(name.value, email.value) && !busy.value
            Button(
                enabled = canSubmit,
                modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                onClick = { submit(scope, busy, error, token, data, name, email, orderId, note, done) },
            ) { Text(stringResource(R.string.withdraw_submit)) }
        }
    }
}

/**
 * Takes the state holders themselves rather than their values, so the coroutine reads the field
 * contents at send time and writes results back into the screen's state.
 */
private fun submit(
    scope: CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<Int?>,
    token: String?,
    data: AppData,
    name: androidx.compose.runtime.MutableState<String>,
    email: androidx.compose.runtime.MutableState<String>,
    orderId: androidx.compose.runtime.MutableState<String?>,
    note: androidx.compose.runtime.MutableState<String>,
    done: androidx.compose.runtime.MutableState<Api.WithdrawalRes?>,
) {
    // Both flags are set before launching, so the next recomposition already shows the button
    // disabled and any old error cleared.
    busy.value = true
    error.value = null
    scope.launch {
        try {
            // Name and email are trimmed and the email is lowercased. A note that is blank after
            // trimming is sent as null.
            done.value = Api.withdraw(
                token = token,
                body = Api.WithdrawalReq(
                    name = name.value.trim(),
                    email = email.value.trim().lowercase(),
                    orderId = orderId.value,
                    note = note.value.trim().ifEmpty { null },
                    language = data.account?.language,
                ),
            )
        } catch (e: Api.ApiException) {
            // Code 0 maps to the offline message and 429 to the too-many message. Every other code
            // gets the generic invalid message.
            error.value = when (e.code) {
                0 -> R.string.login_offline
                429 -> R.string.withdraw_too_many
                else -> R.string.withdraw_invalid
            }
        }
        // Runs after a success and after a handled ApiException, which lets the button enable
        // again.
        busy.value = false
    }
}

@Composable
private fun OrderChoice(label: String, selected: Boolean, onSelect: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        // Only the radio button reacts to taps. The label text beside it does not select the
        // order.
        RadioButton(selected = selected, onClick = onSelect)
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}

private fun orderLabel(order: Api.Order): String {
    // The amount is divided by 100, so 1999 with currency "eur" formats as 19.99 euros in the
    // default locale. An unknown currency code throws, and the amount becomes an empty string.
    val amount = runCatching {
        NumberFormat.getCurrencyInstance().apply {
            currency = java.util.Currency.getInstance(order.currency.uppercase())
        }.format(order.amount / 100.0)
    }.getOrDefault("")
    val date = order.paidAt?.let { DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(it)) }.orEmpty()
    // Blank parts are dropped before joining, so an order with no label, no usable amount and no
    // paidAt shows just its productId.
    return listOf(order.label ?: order.productId, amount, date).filter { it.isNotBlank() }.joinToString(" · ")
}
