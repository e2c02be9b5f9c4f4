/*
 * Provides two Compose screens: one sends gift stones by email and lists gifts already sent, and
 * one redeems a gift into a new stone. GiftScreen keeps the form text in saveable state and loads
 * the sent list from Api.gifts only for a confirmed account. The purchase or send itself is left
 * to the caller's callbacks. RedeemScreen first shows the StoneRepublic picker until a kind is
 * chosen, then takes a code or a received PendingGift plus a name, and calls Api.redeemGift in a
 * coroutine. Server error codes are turned into string resources both by giftErrorText and inside
 * RedeemScreen.
 */
package app.evravik.ui.gift

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.evravik.R
import app.evravik.data.remote.Api
import app.evravik.domain.model.AppData
import app.evravik.domain.model.PendingGift
import app.evravik.domain.model.Stone
import app.evravik.domain.stone.StoneKind
import app.evravik.domain.usecase.giftsWithoutRecipient
import app.evravik.domain.usecase.validEmail
import app.evravik.ui.SubScreen
import app.evravik.ui.adopt.StoneRepublic
import app.evravik.ui.stone.LiveStone

import java.text.DateFormat
import java.util.Date

import kotlin.random.Random

import kotlinx.coroutines.launch

/**
 * Cap on gift message length, applied by take() in the message field and shown in its counter;
 * pasting 250 characters keeps only the first 200 and shows "200/200".
 */
const val GIFT_MESSAGE_MAX = 200

/**
 * Maps a server or network error code to a message resource; null and unknown codes both fall to
 * gift_err_other, and "no_account" and "email_not_confirmed" share one message.
 */
fun giftErrorText(code: String?): Int = when (code) {
    "no_account" -> R.string.gift_need_account
    "invalid_email" -> R.string.reg_bad_email
    "gift_limit" -> R.string.gift_err_limit
    "own_gift" -> R.string.gift_err_own
    "email_not_confirmed" -> R.string.gift_need_account
    "network" -> R.string.pay_offline
    else -> R.string.gift_err_other
}

/** pošiljanje daril po e-pošti in seznam poslanih daril */
@Composable
fun GiftScreen(
    data: AppData,
    onBuy: (String, String?, String?) -> Unit,
    onSendPaid: (String, String?, String?) -> Unit,
    onBack: () -> Unit,
) {
    // Form fields survive configuration changes through rememberSaveable and are cleared only by
    // the send button.
    var email by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var message by rememberSaveable { mutableStateOf("") }
    val account = data.account
    // Both a token and the confirmed flag are required; a null account short-circuits to false.
    val confirmed = account?.token != null && account.confirmed
    // plačana darila, ki še čakajo na prejemnika
    val waiting = data.giftsWithoutRecipient()
    // Validity is checked on the trimmed email, so leading or trailing spaces do not disable the
    // button.
    val canSend = validEmail(email.trim())
    // seznam poslanih daril s strežnika; null, dokler ne pride odgovor
    var sent by remember { mutableStateOf<List<Api.Gift>?>(null) }
    // Set only on failure and cleared on success; if a reload fails after a list has arrived, sent
    // keeps the old list, so the rows stay visible instead of the offline text.
    var sentError by remember { mutableStateOf(false) }
    // seznam se ponovno naloži, ko se spremeni število naročil ali stanje računa
    LaunchedEffect(data.giftOrders.size, confirmed) {
        // With no token or an unconfirmed account nothing is requested and sent stays null, but
        // that branch shows the need-account text rather than the spinner.
        val token = account?.token ?: return@LaunchedEffect
        if (!confirmed) return@LaunchedEffect
        // Any exception from Api.gifts is turned into sentError instead of reaching the
        // composition.
        runCatching { Api.gifts(token) }
            .onSuccess { sent = it; sentError = false }
            .onFailure { sentError = true }
    }
    SubScreen(stringResource(R.string.gift_title), onBack) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.gift_intro),
                style = MaterialTheme.typography.bodyMedium)
            if (!confirmed) {
                // za pošiljanje daril je potreben potrjen račun
                Text(stringResource(R.string.gift_need_account),
                    style = MaterialTheme.typography.bodyLarge)
            } else {
                // This card is only a notice; whether waiting is empty also decides the button
                // label and which callback runs.
                if (waiting.isNotEmpty()) {
                    Card(colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant,
                    )) {
                        Column(Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(stringResource(R.string.gift_paid_waiting))
                        }
                    }
                }
                // Email is cut at 254 characters; isError stays off while the field is blank, so
                // an empty form is not marked red.
                OutlinedTextField(email, { email = it.take(254) },
                    label = { Text(stringResource(R.string.gift_email)) },
                    singleLine = true,
                    isError = email.isNotBlank() && !canSend,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                // The recipient name is limited to 30 characters.
                OutlinedTextField(name, { name = it.take(30) },
                    label = { Text(stringResource(R.string.gift_name)) },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words))
                OutlinedTextField(message, { message = it.take(GIFT_MESSAGE_MAX) },
                    label = { Text(stringResource(R.string.gift_message)) },
                    maxLines = 4, minLines = 2, modifier = Modifier.fillMaxWidth(),
                    supportingText = { Text("${message.length}/${GIFT_MESSAGE_MAX}") })
                // Blank name or message become null, so callbacks receive null rather than empty
                // or whitespace-only strings.
                val recipientName = name.trim().ifEmpty { null }
                val text = message.trim().ifEmpty { null }
                Button(onClick = {
                    // e-pošta brez presledkov na robovih in z malimi črkami
                    val to = email.trim().lowercase()
                    // če čaka plačano darilo, se pošlje to; sicer se kupi novo
                    if (waiting.isNotEmpty()) onSendPaid(to, recipientName, text) else onBuy(to, recipientName, text)
                    email = ""; name = ""; message = ""
                }, enabled = canSend,
                    modifier = Modifier.fillMaxWidth()) {
                    Text(if (waiting.isNotEmpty()) stringResource(R.string.gift_send_paid)
                        else stringResource(R.string.gift_buy))
                }
                HorizontalDivider(Modifier.padding(top = 8.dp))
                Text(stringResource(R.string.gift_list),
                    style = MaterialTheme.typography.titleMedium)
                // The formatter is remembered so it is not rebuilt on each recomposition; it uses
                // the device locale's medium date style.
                val fmt = remember { DateFormat.getDateInstance(DateFormat.MEDIUM) }
                // lokalna naročila z e-pošto, ki se še pošiljajo
                data.giftOrders.filter { it.email != null }
                    .forEach {
                        // The filter above ensures email is non-null here; these rows carry no
                        // date and always show the sending status.
                        GiftRow(it.recipientName ?: it.email!!, null,
                            stringResource(R.string.gift_status_sending))
                    }
                when {
                    // Branch order matters: a failed first load shows offline text, a pending load
                    // shows the spinner, an empty server list with no local sending orders shows
                    // the empty text, and otherwise the server rows follow any local rows.
                    sent == null && sentError ->
                        Text(stringResource(R.string.login_offline),
                            style = MaterialTheme.typography.bodySmall)
                    // If the server list is empty but local orders exist, the else branch draws
                    // nothing extra, so only the sending rows appear.
                    sent == null ->
                        CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                    sent!!.isEmpty() && data.giftOrders.none { it.email != null } ->
                        Text(stringResource(R.string.gift_none),
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    else ->
                        sent!!.forEach { g ->
                            GiftRow(g.recipientName ?: g.email, fmt.format(Date(g.createdAt)),
                                when (g.status) {
                                    "redeemed" -> stringResource(R.string.gift_status_redeemed)
                                    "expired" -> stringResource(R.string.gift_status_expired)
                                    else -> stringResource(R.string.gift_status_sent)
                                })
                        }
                }
            }
        }
    }
}

/**
 * Draws one gift line: the weighted column takes the remaining width so the status stays at the
 * right edge, and the date line is omitted when date is null, as for local orders still sending.
 */
@Composable
private fun GiftRow(who: String, date: String?, status: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(who, style = MaterialTheme.typography.bodyLarge)
            if (date != null)
                Text(date, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Text(status, style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary)
    }
}

/** unovčenje darila: najprej izbira vrste kamna, nato koda (ali prejeto darilo) in ime */
@Composable
fun RedeemScreen(
    data: AppData,
    gift: PendingGift?,
    onRedeemed: (Stone, String?) -> Unit,
    onBack: () -> Unit,
) {
    // The localized name list supplies a random default stone name.
    val names = stringArrayResource(R.array.stone_names)
    var code by rememberSaveable { mutableStateOf("") }
    // The random name is chosen once and saved, so it does not change on recomposition or
    // rotation.
    var stoneName by rememberSaveable { mutableStateOf(names.random()) }
    // The starting seed is random and is replaced by the seed that the picker reports together
    // with the kind.
    var seed by rememberSaveable { mutableLongStateOf(Random.nextLong()) }
    var pickedKind by rememberSaveable { mutableStateOf<String?>(null) }
    // Until a kind is picked, the picker replaces the whole screen and the early return skips
    // everything below. Going back to the picker drops the remembered error, busy flag and
    // coroutine scope, and returning recreates them fresh.
    if (pickedKind == null) {
        StoneRepublic(R.string.rep_choose, "three",
            { kind: StoneKind, s: Long -> pickedKind = kind.id; seed = s },
            onBack)
        return
    }
    var error by remember { mutableStateOf<Int?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val account = data.account
    // koda ima 12 črk ali številk; pomišljaji in presledki se ne štejejo
    val complete = gift != null || code.count { it.isLetterOrDigit() } == 12
    SubScreen(stringResource(R.string.redeem_title), onBack) {
        Column(
            Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A received gift shows its sender and optional quoted message in place of the generic
            // intro.
            if (gift != null) {
                Text(stringResource(R.string.gift_card_title),
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.fillMaxWidth())
                Text(stringResource(R.string.gift_card_from, gift.fromName),
                    modifier = Modifier.fillMaxWidth())
                gift.message?.let {
                    Text("„$it“", style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.fillMaxWidth())
                }
            } else {
                Text(stringResource(R.string.redeem_intro),
                    style = MaterialTheme.typography.bodyMedium)
            }
            // The preview uses the same seed and kind that are later sent in the redeem request.
            LiveStone(seed, "three",
                modifier = Modifier.fillMaxWidth().height(200.dp),
                kind = pickedKind)
            // nazaj na izbiro vrste
            TextButton(onClick = { pickedKind = null }) {
                Text(stringResource(R.string.adopt_change_kind),
                    style = MaterialTheme.typography.labelMedium)
            }
            if (gift == null) {
                // Input is uppercased and kept to letters, digits, dashes and spaces, at most 16
                // characters. "abcd-efgh-ijkl" becomes "ABCD-EFGH-IJKL", 14 characters with 12
                // counted, which completes the code.
                OutlinedTextField(code, { v ->
                    val clean = v.uppercase().filter { it.isLetterOrDigit() || it == '-' || it == ' ' }
                        .take(16)
                    code = clean
                }, modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.redeem_code)) },
                    singleLine = true,
                    textStyle = MaterialTheme.typography.titleMedium,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters))
            }
            OutlinedTextField(stoneName, { stoneName = it.take(30) },
                label = { Text(stringResource(R.string.adopt_name_label)) },
                singleLine = true, modifier = Modifier.fillMaxWidth())
            error?.let {
                Text(stringResource(it), color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.fillMaxWidth())
            }
            // The token is checked before any request; busy disables the button while the request
            // runs, so a second tap cannot start another one.
            Button(onClick = {
                val token = account?.token
                if (token == null) { error = R.string.redeem_need_confirmed; return@Button }
                busy = true; error = null
                scope.launch {
                    try {
                        // Exactly one source is sent: the typed code when there is no received
                        // gift, otherwise the gift id. The name is trimmed and the picked seed and
                        // kind go along.
                        val req = Api.GiftRedeemReq(
                            code = if (gift == null) code else null,
                            giftId = gift?.id,
                            name = stoneName.trim(),
                            seed = seed, kind = pickedKind)
                        val dto = Api.redeemGift(token, req)
                        // The caller gets the new stone and the received gift's id, or null when a
                        // code was used.
                        onRedeemed(dto.toStone(), gift?.id)
                    } catch (e: Api.ApiException) {
                        // koda 0 pomeni, da strežnik ni dosegljiv
                        error = when {
                            e.code == 0 -> R.string.login_offline
                            e.error == "invalid_gift" -> R.string.redeem_invalid
                            e.error == "own_gift" -> R.string.redeem_own
                            e.error == "email_not_confirmed" -> R.string.redeem_need_confirmed
                            else -> R.string.gift_err_other
                        }
                    }
                    // Reached after both success and a handled ApiException; on success onRedeemed
                    // has already run.
                    busy = false
                }
            }, enabled = !busy && stoneName.trim().isNotBlank() && complete,
                modifier = Modifier.fillMaxWidth()) {
                Text(if (gift != null) stringResource(R.string.redeem_accept)
                    else stringResource(R.string.redeem_button))
            }
            // The spinner appears below the disabled button only while a request is in flight.
            if (busy) CircularProgressIndicator()
        }
    }
}
