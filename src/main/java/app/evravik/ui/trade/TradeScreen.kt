/*
 * Runs the screen for trading a stone with a nearby device. TradeScreen first passes the trade
 * through a series of gates: a server block, a server precheck of the offer, and the runtime
 * permissions from tradePermissions. Only after all of them does it show TradeSession.
 * TradeSession creates a NearbyTrade, starts and stops it with the composition, toggles the NFC
 * tap reader, and renders each value of the trade's state flow. errorText turns server codes into
 * messages, both for a failed precheck and for a trade that fails on the server.
 */
package app.evravik.ui.trade

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import kotlin.random.Random

import app.evravik.R
import app.evravik.data.nearby.NearbyTrade
import app.evravik.data.nearby.TradeServer
import app.evravik.data.nfc.StoneTap
import app.evravik.domain.model.Stone
import app.evravik.domain.usecase.TradeBlock
import app.evravik.ui.SubScreen
import app.evravik.ui.stone.StoneArt

/** Permissions for the transports it may use, version-dependent. */
fun tradePermissions(): Array<String> = buildList {
    // From Android 12 (API 31), the three Bluetooth runtime permissions are requested.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        add(Manifest.permission.BLUETOOTH_SCAN)
        add(Manifest.permission.BLUETOOTH_ADVERTISE)
        add(Manifest.permission.BLUETOOTH_CONNECT)
    }
    // From Android 13 (API 33), nearby Wi-Fi access is requested as well. For example, API 33
    // yields four entries: three Bluetooth permissions plus this one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        add(Manifest.permission.NEARBY_WIFI_DEVICES)
    }
    // Fine location is requested up to API 32. So on API 31–32 both location and the Bluetooth set
    // are listed, while API 30 gets only location.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
        add(Manifest.permission.ACCESS_FINE_LOCATION)
    }
}.toTypedArray()

@Composable
fun TradeScreen(
    myStone: Stone,
    myName: String,
    server: TradeServer?,
    block: TradeBlock?,
    precheck: suspend () -> String?,
    onTraded: (String, Stone) -> Unit,
    onDone: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // The stone given in a trade; once set it stays the offered stone.
    var given by remember { mutableStateOf<Stone?>(null) }
    // After a trade is selected, given pins the offered stone. This keeps stone.id stable, so
    // TradeSession's remember(stone.id) doesn't rebuild the trader even if the caller later passes
    // a different myStone. The onSelected passed below sets given before calling onTraded.
    val tradeStone = given ?: myStone
    val perms = remember { tradePermissions() }
    // The permission check runs only on first composition. After that, granted changes only
    // through the launcher result.
    var granted by remember {
        mutableStateOf(perms.all {
            ContextCompat.checkSelfPermission(
                context, it,
            ) == PackageManager.PERMISSION_GRANTED
        })
    }
    // granted becomes true only when every permission in the returned map is true.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result -> granted = result.values.all { it } }

    // With a server, the offer is checked before the nearby session starts.
    var checked by remember { mutableStateOf(server == null) }
    var checkError by remember { mutableStateOf<String?>(null) }
    // Bumping attempt re-keys the precheck effect, which runs the server check again.
    var attempt by remember { mutableIntStateOf(0) }
    // The effect reruns whenever attempt or block changes. It does nothing without a server, or
    // while a block is present, because the block branch below takes precedence. checked is false
    // while precheck runs, which shows the spinner. precheck returns null on success or an error
    // code.
    LaunchedEffect(attempt, block) {
        if (server == null || block != null) return@LaunchedEffect
        checked = false
        checkError = precheck()
        checked = true
    }

    SubScreen(title = stringResource(R.string.trade_title), onBack = onBack) {
        Text(stringResource(R.string.trade_intro))
        // Branch order matters: a block beats everything, then the pending check, then a check
        // error, then missing permissions, and only then the session. For example, with a server,
        // no block, and precheck returning "offer_open", the error notice shows with a retry
        // button.
        when {
            server != null && block != null -> Notice(stringResource(blockText(block)))
            !checked -> CircularProgressIndicator(Modifier.padding(16.dp))
            checkError != null -> {
                Notice(stringResource(errorText(checkError)))
                Button(onClick = { attempt++ }) {
                    Text(stringResource(R.string.trade_retry))
                }
            }
            !granted -> {
                Text(
                    stringResource(R.string.trade_permissions),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(vertical = 12.dp),
                )
                // The request covers the same array that the initial check tested.
                Button(onClick = { launcher.launch(perms) }) {
                    Text(stringResource(R.string.trade_grant))
                }
            }
            else -> TradeSession(
                stone = tradeStone,
                myName = myName,
                server = server,
                onSelected = {
                    given = tradeStone
                    onTraded(tradeStone.id, it)
                },
                onDone = onDone,
            )
        }
    }
}

@Composable
private fun Notice(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier.padding(vertical = 16.dp),
    )
}

/**
 * Both account states share one message. Because the when has no else branch, a new TradeBlock
 * constant won't compile until it is mapped here.
 */
private fun blockText(b: TradeBlock) = when (b) {
    TradeBlock.NO_ACCOUNT, TradeBlock.NOT_CONFIRMED ->
        R.string.trade_need_account
    TradeBlock.NOT_ON_SERVER -> R.string.trade_need_server
    TradeBlock.CUSTODY -> R.string.trade_err_custody
}

/**
 * A server error code to its message. Unknown or missing codes give
 * the generic "other" message.
 */
fun errorText(code: String?): Int = when (code) {
    "offer", "offer_expired" -> R.string.trade_err_expired
    "offer_open" -> R.string.trade_err_offer_open
    "in_custody" -> R.string.trade_err_custody
    "email_not_confirmed" -> R.string.trade_need_account
    "peer_outdated" -> R.string.trade_err_outdated
    "disabled" -> R.string.trade_err_network
    "offer_cancelled" -> R.string.trade_failed_cancel
    "network" -> R.string.trade_err_network
    else -> R.string.trade_err_other
}

/**
 * Owns one NearbyTrade and draws its current state: searching, connecting, the two-sided offer
 * with confirmation, work in progress, the received stone, or a failure with retry.
 */
@Composable
private fun TradeSession(
    stone: Stone,
    myName: String,
    server: TradeServer?,
    onSelected: (Stone) -> Unit,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    // One trader per session, rebuilt only when the offered stone's id changes.
    val trade = remember(stone.id) {
        // The trader keeps the application context rather than the activity. It also captures the
        // onSelected passed in the composition that built it.
        NearbyTrade(context.applicationContext, stone, myName, server, onSelected)
    }
    // When the stone id changes, the old trader is stopped in onDispose before the new one starts.
    // Leaving the screen stops it too.
    DisposableEffect(trade) {
        trade.start()
        onDispose { trade.stop() }
    }

    // The stone tap exchange (NFC): the reader is switched on and off at
    // random intervals while this session is shown, and off when it leaves.
    val activity = context as? Activity
    // NFC support requires the context to be an Activity. Availability is checked once per
    // composition.
    val nfc = remember { activity != null && StoneTap.available(activity) }
    // The loop is keyed to the trader, so it is cancelled when the trader changes or the session
    // leaves. Cancellation interrupts delay, and finally then turns the reader off.
    // Random.nextLong(500, 1300) gives 500–1299 ms, so each on and off phase lasts about half a
    // second to 1.3 seconds.
    if (activity != null && nfc) LaunchedEffect(trade) {
        try {
            while (true) {
                // Tags read during the on phase are handed to the trader's tapped method.
                StoneTap.startReading(activity, trade::tapped)
                delay(Random.nextLong(500, 1300))
                StoneTap.stopReading(activity)
                delay(Random.nextLong(500, 1300))
            }
        } finally {
            StoneTap.stopReading(activity)
        }
    }

    val state by trade.state.collectAsState()
    Column(
        Modifier.fillMaxWidth().padding(top = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // s is the smart-cast state, so each branch can read its own fields.
        when (val s = state) {
            NearbyTrade.State.Searching -> {
                Waiting(stringResource(R.string.trade_searching), stone)
                if (nfc) Text(
                    stringResource(R.string.nfc_hint),
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
            is NearbyTrade.State.Connecting ->
                Waiting(stringResource(R.string.trade_connecting, s.name), stone)
            is NearbyTrade.State.Offered -> {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Offer(
                        stringResource(R.string.trade_mine), stone, null,
                        Modifier.weight(1f),
                    )
                    Offer(
                        stringResource(R.string.trade_theirs), s.theirs, s.theirOwner,
                        Modifier.weight(1f),
                    )
                }
                // The "other side confirmed" hint shows only before this side confirms. After
                // that, the waiting text replaces the confirm button, which calls trade.confirm.
                if (s.theyConfirmed && !s.iConfirmed) Text(
                    stringResource(R.string.trade_other_confirmed),
                    color = MaterialTheme.colorScheme.primary,
                )
                if (s.iConfirmed) Text(
                    stringResource(R.string.trade_waiting),
                    modifier = Modifier.padding(16.dp),
                )
                else Button(
                    onClick = trade::confirm,
                    modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                ) {
                    Text(stringResource(R.string.trade_confirm))
                }
            }
            is NearbyTrade.State.Working -> {
                // While the trade is processed, only their stone is shown, at 60% width and
                // without an owner line.
                Offer(
                    stringResource(R.string.trade_theirs), s.theirs, null,
                    Modifier.fillMaxWidth(0.6f),
                )
                CircularProgressIndicator(Modifier.padding(16.dp))
                Text(
                    stringResource(R.string.trade_working),
                    textAlign = TextAlign.Center,
                )
            }
            is NearbyTrade.State.Done -> {
                // On success the received stone is drawn larger, with its name and a button that
                // calls onDone.
                StoneArt(
                    seed = s.received.seed,
                    eye = s.received.wornEye,
                    modifier = Modifier.fillMaxWidth().height(200.dp),
                    kind = s.received.kind,
                )
                Text(
                    s.received.name,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Text(
                    stringResource(R.string.trade_done),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(16.dp),
                )
                Button(onClick = onDone) {
                    Text(stringResource(R.string.trade_done_button))
                }
            }
            is NearbyTrade.State.Failed -> {
                Text(
                    stringResource(
                        when (s.reason) {
                            NearbyTrade.Reason.START -> R.string.trade_failed_start
                            NearbyTrade.Reason.LOST -> R.string.trade_failed_lost
                            NearbyTrade.Reason.CANCELLED -> R.string.trade_failed_cancel
                            // Server failures reuse errorText, so a null or unknown code shows the
                            // generic message.
                            NearbyTrade.Reason.SERVER -> errorText(s.code)
                        },
                    ),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(16.dp),
                )
                // Retry restarts the same trader instance. Its lifetime stays with the
                // DisposableEffect above.
                Button(onClick = trade::start) {
                    Text(stringResource(R.string.trade_retry))
                }
            }
        }
    }
}

/**
 * Shows the offered stone with a spinner and a status line while no peer is offering.
 */
@Composable
private fun Waiting(s: String, stone: Stone) {
    StoneArt(
        seed = stone.seed,
        eye = stone.wornEye,
        modifier = Modifier.fillMaxWidth().height(180.dp),
        kind = stone.kind,
    )
    CircularProgressIndicator(Modifier.padding(16.dp))
    Text(s, textAlign = TextAlign.Center)
}

/**
 * Draws one side of an offer: label, stone art, name, and optional serial, owner and eye count.
 */
@Composable
private fun Offer(
    label: String,
    stone: Stone,
    from: String?,
    modifier: Modifier,
) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, style = MaterialTheme.typography.labelMedium)
        StoneArt(
            seed = stone.seed,
            eye = stone.wornEye,
            modifier = Modifier.fillMaxWidth().height(130.dp),
            kind = stone.kind,
        )
        Text(stone.name, style = MaterialTheme.typography.titleMedium)
        // The serial shows for server stones and for any stone that has one.
        if (stone.onServer || stone.serial > 0) Text(
            stringResource(R.string.serial, stone.serial),
            style = MaterialTheme.typography.bodySmall,
        )
        // The owner line appears only for a non-null from. Here that is the peer's stone in the
        // Offered state.
        from?.let {
            Text(
                stringResource(R.string.trade_from, it),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // How many eyes the stone carries.
        if (stone.eyes.isNotEmpty()) Text(
            pluralStringResource(R.plurals.trade_eyes, stone.eyes.size, stone.eyes.size),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
