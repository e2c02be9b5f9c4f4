/*
 * Shows the user a safety number for checking a friend's key, plus a warning banner when that key
 * has changed. The dialog takes this device's public key from its private key and the friend's
 * Base64 key, decoded and checked to be 32 bytes. It passes both keys to SafetyNumber.of and shows
 * the resulting groups as text and as a QR code drawn on a Canvas. The state from
 * FriendKeys.observe decides whether the banner shows and which buttons appear. In the CHANGED
 * state, trusting calls FriendKeys.confirm with the new key.
 */
package app.evravik.ui.friends

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.evravik.R
import app.evravik.data.remote.DeviceKeys
import app.evravik.data.remote.FriendKeyBook
import app.evravik.data.remote.FriendKeys
import app.evravik.data.remote.SafetyNumber
import app.evravik.data.remote.X25519
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.util.Base64

/** The key-change banner and the safety-number dialog. */

/** The "their key changed" banner. */
@Composable
fun KeyChangedNote(friendName: String, modifier: Modifier = Modifier) {
    // Uses the theme's error-container colours so the warning stands out, both on its own and
    // inside SafetyDialog.
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
        ),
    ) {
        Text(
            text = stringResource(R.string.friends_key_changed, friendName),
            modifier = Modifier.padding(12.dp),
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * The safety-number dialog: the number derived from our key and theirs, shown
 * as text and as a QR code.
 */
@Composable
fun SafetyDialog(
    friendId: String,
    friendName: String,
    friendPub: String?,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // This has no remember key, so it is computed once for as long as the dialog stays in
    // composition.
    val mine = remember { X25519.publicKey(DeviceKeys.privateKey(context)) }
    val theirs = remember(friendPub) {
        friendPub?.let {
            // Malformed Base64 turns into null instead of throwing, and takeIf turns away any
            // length but 32. So theirs is null when friendPub is null, is malformed, or is the
            // wrong size.
            runCatching { Base64.getDecoder().decode(it) }
                .getOrNull()
                ?.takeIf { raw -> raw.size == 32 }
        }
    }
    // This is keyed on friendPub only, so the state is looked up again when the key text changes
    // but not when friendId changes.
    val state = remember(friendPub) { FriendKeys.observe(context, friendId, friendPub) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.friends_safety_title)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Without a usable key, no number, QR code or banner is shown, just the no-key
                // text.
                if (theirs == null) {
                    Text(stringResource(R.string.friends_no_key, friendName))
                } else {
                    if (state == FriendKeyBook.State.CHANGED) KeyChangedNote(friendName)
                    Text(
                        stringResource(R.string.friends_safety_text, friendName),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Because theirs is itself remembered per friendPub, the same array comes back
                    // across recompositions and the number is only worked out again when the key
                    // changes.
                    val groups = remember(theirs) { SafetyNumber.of(mine, theirs) }
                    // Four groups go on each line with two spaces between them, so 12 groups give
                    // three rows; monospace keeps the columns lined up.
                    Text(
                        text = groups.chunked(4).joinToString("\n") { it.joinToString("  ") },
                        style = MaterialTheme.typography.titleMedium
                            .copy(fontFamily = FontFamily.Monospace),
                    )
                    // Sizes of 0 let ZXing choose the smallest matrix, measured in modules, with a
                    // 2-module quiet zone. The groups are joined with no separators.
                    val qr = remember(groups) {
                        QRCodeWriter().encode(
                            groups.joinToString(""),
                            BarcodeFormat.QR_CODE,
                            0,
                            0,
                            mapOf(
                                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                                EncodeHintType.MARGIN to 2,
                            ),
                        )
                    }
                    Canvas(
                        modifier = Modifier
                            .fillMaxWidth(0.6f)
                            .aspectRatio(1f)
                            .background(Color.White),
                    ) {
                        // One module is the canvas width divided by the module count. For example,
                        // a 300 px canvas and 29 modules give about 10.34 px. The matrix is
                        // square, so qr.width serves both axes.
                        val cell = size.width / qr.width
                        for (x in 0 until qr.width) for (y in 0 until qr.width) {
                            if (qr[x, y]) {
                                // Each rectangle is drawn 0.5 px too large so that neighbouring
                                // cells with fractional edges overlap and leave no hairline gaps.
                                // Light modules are simply left as the white background.
                                drawRect(
                                    color = Color.Black,
                                    topLeft = Offset(x * cell, y * cell),
                                    size = Size(cell + 0.5f, cell + 0.5f),
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            if (theirs != null && state == FriendKeyBook.State.CHANGED) {
                // friendPub is non-null here, because theirs can only be non-null when friendPub
                // is. Confirming stores the shown key and then closes the dialog.
                TextButton(onClick = {
                    FriendKeys.confirm(context, friendId, friendPub!!)
                    onDismiss()
                }) { Text(stringResource(R.string.friends_key_trust)) }
            } else {
                // When there is no changed key to accept, the only action is closing.
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.friends_ok)) }
            }
        },
        dismissButton = {
            if (state == FriendKeyBook.State.CHANGED) {
                // Cancel closes the dialog without confirming, so the key stays in the CHANGED
                // state.
                TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.friends_cancel))
                }
            }
        },
    )
}
