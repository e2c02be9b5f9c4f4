/*
 * Runs a two-phone stone trade keyed by a six-digit code. One phone offers and shows the code with
 * a QR link; the other types or photographs it, previews the offered stone and accepts. A single
 * CodeState value picks what the Column draws. Button handlers set Busy, then launch a suspend
 * helper that receives the same state to move it on. While an offer is Showing, two effects keyed
 * by its token poll the server and withdraw the offer if the screen goes away. The code, key and
 * kinds fields are separate states that the QR scan fills.
 */
package app.evravik.ui.trade

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import app.evravik.R
import app.evravik.data.nearby.ParcelIo
import app.evravik.data.nearby.TradeServer
import app.evravik.data.remote.Api
import app.evravik.data.remote.Parcels
import app.evravik.domain.model.Stone
import app.evravik.ui.shareapp.QrCode
import app.evravik.ui.stone.StoneView
import app.evravik.ui.stone.serialText
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Scope that is not tied to the composition. */
internal val cleanup = CoroutineScope(SupervisorJob() + Dispatchers.Main)

/** Trade link carrying the code, plus the parcel key and template kinds when given. */
internal fun tradeLink(code: String, key: String? = null, kinds: List<String> = emptyList()): String {
    // A null key adds nothing; key "AB" becomes "&k=AB".
    val k = key?.let { "&k=$it" } ?: ""
    // Kinds ["a","b"] become "&q=a,b"; an empty list adds no parameter.
    val q = if (kinds.isEmpty()) "" else "&q=" + kinds.joinToString(",")
    // The parameters sit after '#', so tradeLink("123456", "K", listOf("x")) ends in
    // "#c=123456&k=K&q=x".
    return "https://trade-link.example/t/#c=$code$k$q"
}

/** Parse a scanned trade link (HTTPS or evravik://trade?) into the code,
 *  the parcel key and the template kinds; null if it isn't one. */
internal fun parseTradeLink(text: String): TradeLinkData? = runCatching {
    val trimmed = text.trim()
    // Both "/t/#" and "/t#" are accepted, and the custom scheme takes its parameters after '?'.
    // Any other text returns null from the runCatching block.
    val raw = when {
        trimmed.startsWith("https://trade-link.example/t/#") ||
            trimmed.startsWith("https://trade-link.example/t#") -> trimmed.substringAfter('#')
        trimmed.startsWith("evravik://trade?") -> trimmed.substringAfter('?')
        else -> return@runCatching null
    }
    // Pieces without '=' are dropped, and limit = 2 keeps any later '=' inside the value. With
    // duplicate names the last one wins in toMap. A malformed percent escape makes URLDecoder
    // throw, which runCatching turns into null.
    val params = raw.split('&').mapNotNull { p ->
        val kv = p.split('=', limit = 2)
        if (kv.size == 2) kv[0] to java.net.URLDecoder.decode(kv[1], "UTF-8") else null
    }.toMap()
    // Non-digits are stripped before the length test, so "123 456" gives "123456". Anything other
    // than six digits rejects the whole link.
    val code = params["c"]?.filter { it.isDigit() }?.takeIf { it.length == 6 }
        ?: return@runCatching null
    TradeLinkData(
        code = code,
        key = params["k"]?.takeIf { Parcels.validKey(it) },
        kinds = params["q"]?.split(',')?.map { it.trim() }
            ?.filter { it.isNotEmpty() && it.length < 12 }
            ?: emptyList(),
    )
}.getOrNull()

/** Decode a QR code from a bitmap, retrying on the inverted image. */
internal fun decodeQr(bmp: android.graphics.Bitmap): String? = runCatching {
    // getPixels writes one ARGB int per pixel, row by row, with a stride of the bitmap width.
    val pixels = IntArray(bmp.width * bmp.height)
    bmp.getPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height)
    val src = RGBLuminanceSource(bmp.width, bmp.height, pixels)
    val reader = QRCodeReader()
    val hints: Map<DecodeHintType, Any> = mapOf(DecodeHintType.TRY_HARDER to true)
    // The inverted image is tried only when the plain decode throws. If both throw, the outer
    // runCatching returns null.
    runCatching {
        reader.decode(BinaryBitmap(HybridBinarizer(src)), hints).text
    }.getOrElse {
        reader.decode(BinaryBitmap(HybridBinarizer(src.invert())), hints).text
    }
}.getOrNull()

/** Display a 6-digit code as "123 456". */
internal fun formatTradeCode(code: String): String =
    if (code.length == 6) "${code.take(3)} ${code.drop(3)}" else code

/** Keeps only the digits of the input, at most six. */
internal fun cleanTradeCode(input: String): String =
    input.filter { it.isDigit() }.take(6)

/** Reads the captured photo, decodes its QR code and fills in the code, key and kinds. */
private suspend fun scanQr(
    file: File, scanFailed: MutableState<Boolean>,
    code: MutableState<String>, key: MutableState<String>, kinds: MutableState<List<String>>,
) {
    // Decoding runs on Dispatchers.Default, off the main thread. A missing or empty file, or an
    // unreadable bitmap, becomes a null link.
    val link = withContext(Dispatchers.Default) {
        runCatching {
            if (!file.exists() || file.length() <= 0L) error("no capture")
            decodeQr(
                android.graphics.BitmapFactory.decodeFile(file.absolutePath)
                    ?: error("unreadable capture"),
            )
        }.getOrNull()
    }
    // The photo is deleted whether or not decoding worked, and a failed delete is ignored.
    runCatching { file.delete() }
    val parsed = link?.let { parseTradeLink(it) }
    // Success clears an earlier failure flag. The key is overwritten only when the link carried a
    // valid one, so a typed key otherwise stays. Kinds are always replaced, possibly by an empty
    // list.
    if (parsed != null) {
        scanFailed.value = false
        code.value = cleanTradeCode(parsed.code)
        if (parsed.key != null) key.value = Parcels.formatKey(parsed.key)
        kinds.value = parsed.kinds
    } else {
        scanFailed.value = true
    }
}

/** Maps a server error to the message shown for the code route. */
internal fun errorOf(e: Api.ApiException): Int = when {
    // Checked in order: 404 or "offer" first, then 429, then "own_offer". Everything else goes to
    // errorText with the server's error string.
    e.code == 404 || e.error == "offer" -> R.string.trade_code_invalid
    e.code == 429 -> R.string.trade_code_too_many
    e.error == "own_offer" -> R.string.trade_code_own
    else -> errorText(e.error)
}

/** Trade by a six-digit code: one phone shows a code and its QR code,
 *  the other types or scans it, previews the offered stone and accepts. */
@Composable
fun CodeTrade(
    myStone: Stone,
    server: TradeServer,
    data: TradeLinkData?,
    onTraded: (Stone) -> Unit,
    onDone: () -> Unit,
    parcelContent: () -> Parcels.Content = { Parcels.Content(null, null) },
    io: ParcelIo? = null,
    onContent: (String, Parcels.Content, String) -> Unit = { _, _, _ -> },
    onParcelPending: (String, String) -> Unit = { _, _ -> },
) {
    // This scope belongs to the composition and is cancelled when CodeTrade leaves it.
    val scope = rememberCoroutineScope()
    // A link that was opened skips Choose and starts straight at code entry.
    val state = remember {
        mutableStateOf<CodeState>(if (data != null) CodeState.Entering else CodeState.Choose)
    }
    // The code from the link is cleaned again, so a field never holds more than six digits.
    val code = remember { mutableStateOf(cleanTradeCode(data?.code ?: "")) }
    val key = remember { mutableStateOf(data?.key?.let { Parcels.formatKey(it) } ?: "") }
    // Template kinds carried by the opened link.
    val kinds = remember { mutableStateOf(data?.kinds ?: emptyList()) }
    val context = androidx.compose.ui.platform.LocalContext.current
    // rememberSaveable keeps the capture name if the activity is recreated while the camera app is
    // in front.
    val captureName = rememberSaveable { mutableStateOf<String?>(null) }
    // Set when taking or decoding the photo fails.
    val scanFailed = remember { mutableStateOf(false) }
    // The Boolean result of TakePicture is not read. scanQr instead checks that the file exists
    // and is not empty.
    val takePicture = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) {
        // No saved name means no capture was started, so nothing is scanned.
        val file = captureName.value?.let { File(File(context.cacheDir, "camera"), it) } ?: return@rememberLauncherForActivityResult
        scope.launch { scanQr(file, scanFailed, code, key, kinds) }
    }

    // This is non-null only in Showing. Keying both effects by its token restarts them for each
    // new offer.
    val showing = state.value as? CodeState.Showing
    // onDispose runs when the token changes or the screen leaves. Cancelling only while the state
    // is still Showing means an offer the poll already ended (Done or Error) is not withdrawn.
    DisposableEffect(showing?.token) {
        onDispose {
            // Leaving while the code is still shown withdraws the offer.
            if (showing != null && state.value is CodeState.Showing) {
                // The composition scope is already cancelled at disposal, so the cancel runs on
                // the detached cleanup scope and its errors are ignored.
                cleanup.launch {
                    runCatching { server.cancel(showing.token) }
                }
            }
        }
    }

    // Polls the shown offer every two seconds until it ends.
    LaunchedEffect(showing?.token) {
        val current = showing ?: return@LaunchedEffect
        // The loop stops once any branch moves the state away from Showing.
        while (state.value is CodeState.Showing) {
            delay(2_000)
            // The delay comes first, so the first status request goes out two seconds after the
            // offer appears.
            val (status, received) = try {
                server.status(current.token)
            } catch (e: Api.ApiException) {
                // Code 0 is a failed request: keep polling.
                if (e.code != 0) {
                    // Any other server error ends polling with the message from errorOf.
                    state.value = CodeState.Error(errorOf(e))
                    return@LaunchedEffect
                }
                continue
            }
            when {
                // "done" without a stone, and any other status, just keep polling.
                status == "done" && received != null -> {
                    // onTraded is called before the state changes to Done.
                    onTraded(received)
                    state.value = CodeState.Done(received)
                }
                status == "expired" -> state.value = CodeState.Error(R.string.trade_err_expired)
                status == "cancelled" -> state.value = CodeState.Error(R.string.trade_failed_cancel)
            }
        }
    }

    Column(
        Modifier.fillMaxWidth().padding(top = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // s is the smart-cast current state, so the branches can read its fields.
        when (val s = state.value) {
            CodeState.Choose -> {
                // Setting Busy before the launch replaces the buttons, so the offer cannot be
                // started twice.
                Button(
                    onClick = {
                        state.value = CodeState.Busy
                        scope.launch { uploadAndOfferCode(parcelContent, io, server, myStone, state) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.trade_code_choose_start)) }
                OutlinedButton(
                    onClick = { state.value = CodeState.Entering },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.trade_code_choose_enter)) }
            }

            CodeState.Busy -> CircularProgressIndicator(Modifier.padding(16.dp))

            is CodeState.Showing -> {
                Text(stringResource(R.string.trade_code_your), style = MaterialTheme.typography.titleMedium)
                Text(
                    formatTradeCode(s.code),
                    style = MaterialTheme.typography.displayMedium.copy(fontFamily = FontFamily.Monospace),
                )
                // The QR holds the full link with key and kinds, so one scan fills all three
                // fields on the other phone.
                QrCode(tradeLink(s.code, s.key, s.kinds), Modifier.fillMaxWidth(0.6f))
                // Shown only when the offer has a key.
                if (s.key != null) {
                    Text(
                        stringResource(R.string.trade_code_friends_only),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                    Text(stringResource(R.string.trade_code_key), style = MaterialTheme.typography.labelMedium)
                    Text(Parcels.formatKey(s.key), style = MaterialTheme.typography.titleLarge.copy(fontFamily = FontFamily.Monospace))
                }
                // expiresAt is read as epoch milliseconds and shown in the device locale's short
                // time format. The text is recomputed only when expiresAt changes.
                val formattedTime = remember(s.expiresAt) {
                    java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(java.util.Date(s.expiresAt))
                }
                Text(
                    stringResource(R.string.trade_code_hint, formattedTime),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.padding(end = 12.dp).size(20.dp), strokeWidth = 2.dp)
                    Text(stringResource(R.string.trade_code_waiting))
                }
            }

            CodeState.Entering -> {
                // The note appears when your own stone has a burden, photo or voice.
                if (myStone.burden != null || myStone.photo != null || myStone.voice != null) {
                    Text(
                        stringResource(R.string.trade_code_b_note),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                OutlinedButton(
                    onClick = {
                        try {
                            // The file goes under cache/camera with a random UUID name, matching
                            // the path the result callback rebuilds. Any exception, such as no
                            // camera app, shows the scan-failed text instead.
                            val dir = File(context.cacheDir, "camera"); dir.mkdirs()
                            val file = File(dir, "${java.util.UUID.randomUUID()}.jpg")
                            captureName.value = file.name
                            takePicture.launch(FileProvider.getUriForFile(context, "${context.packageName}.files", file))
                        } catch (_: Exception) { scanFailed.value = true }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.action_scan_trade_qr))
                }
                if (scanFailed.value) Text(
                    stringResource(R.string.trade_scan_failed),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    value = code.value,
                    onValueChange = { code.value = cleanTradeCode(it) },
                    label = { Text(stringResource(R.string.trade_code_entry_field)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    textStyle = MaterialTheme.typography.headlineSmall.copy(fontFamily = FontFamily.Monospace),
                    modifier = Modifier.fillMaxWidth(),
                )
                // The button is enabled only at six digits, and the code is read before the state
                // leaves Entering.
                Button(
                    onClick = {
                        val raw = code.value
                        state.value = CodeState.Busy
                        scope.launch { previewCode(raw, server, state) }
                    },
                    enabled = code.value.length == 6,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.trade_code_connect)) }
            }

            is CodeState.Preview -> {
                val preview = s.preview
                Text(stringResource(R.string.trade_theirs), style = MaterialTheme.typography.labelMedium)
                // The key field is only shown when the offer carries a parcel.
                if (preview.parcel) {
                    Text(
                        carriesText(kinds.value),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    OutlinedTextField(
                        value = key.value,
                        onValueChange = { key.value = it.take(24) },
                        label = { Text(stringResource(R.string.trade_code_key)) },
                        singleLine = true,
                        textStyle = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // A throwaway Stone with an empty id and adoptedAt 0 is built only so StoneView
                // can draw the preview.
                StoneView(
                    Stone(id = "", seed = preview.seed, serial = preview.serial,
                        name = preview.name, adoptedAt = 0L, eyes = preview.eyes,
                        wornEye = preview.wornEye, kind = preview.kind),
                    modifier = Modifier.fillMaxWidth(0.7f).height(150.dp),
                )
                Text(preview.name, style = MaterialTheme.typography.titleLarge)
                // The serial text and the "from" string are joined into one line.
                Text(serialText(context, preview.serial, preview.kind) + stringResource(R.string.trade_from, preview.from),
                     style = MaterialTheme.typography.bodySmall)
                Button(
                    onClick = {
                        state.value = CodeState.Busy
                        scope.launch {
                            // Both the Preview state s and the key MutableState itself are passed,
                            // not a copy of the text.
                            acceptTradeCode(
                                server, s, myStone, onTraded,
                                io, onContent, onParcelPending, key, state,
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.trade_code_swap, myStone.name, preview.name)) }
            }

            is CodeState.Done -> {
                StoneView(s.received, modifier = Modifier.fillMaxWidth().height(200.dp))
                Text(s.received.name, style = MaterialTheme.typography.headlineSmall)
                Text(stringResource(R.string.trade_done), textAlign = TextAlign.Center)
                // The extra note line appears only when Done carries a string resource.
                s.note?.let { Text(stringResource(it), style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center) }
                Button(onClick = onDone) { Text(stringResource(R.string.trade_done_button)) }
            }

            is CodeState.Error -> {
                Text(stringResource(s.text), textAlign = TextAlign.Center)
                // Retry goes back to Choose. The code and key fields keep their values because
                // they are separate states.
                Button(onClick = { state.value = CodeState.Choose }) { Text(stringResource(R.string.trade_retry)) }
            }
        }
    }
}
