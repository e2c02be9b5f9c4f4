/*
 * Shows a QR code for the download link, the link as text, and buttons that share a localized
 * message carrying that link. The QR matrix and the WhatsApp check are computed once and kept
 * across recompositions. Both buttons pass the same message to send, which differs only in whether
 * the intent is pinned to one package.
 */
package app.evravik.ui.shareapp

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.evravik.R
import app.evravik.ui.SubScreen
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Share screen: a QR code of the download link and share buttons (system chooser, or —
 * when WhatsApp is installed — straight into WhatsApp).
 */

val DOWNLOAD_URL = "https://app.example/download"
/**
 * Package name used both to probe whether the app is installed and to address the share intent to
 * it.
 */
private const val WHATSAPP = "com.whatsapp"

@Composable
fun ShareAppScreen(
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // The URL fills the format argument of the share message, so the shared text and the QR code
    // carry the same link.
    val message = stringResource(R.string.share_app_message, DOWNLOAD_URL)
    val matrix = remember {
        // A requested size of 0 by 0 yields one matrix bit per module, plus a quiet zone of two
        // modules per side from MARGIN; level M lets a scan recover about 15 percent damaged
        // codewords.
        QRCodeWriter().encode(
            DOWNLOAD_URL,
            BarcodeFormat.QR_CODE,
            0,
            0,
            mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.MARGIN to 2),
        )
    }
    val hasWhatsApp = remember {
        // getPackageInfo throws when the package is not found, and runCatching turns that into
        // false; the result is not rechecked while this screen stays composed.
        runCatching { context.packageManager.getPackageInfo(WHATSAPP, 0) }.isSuccess
    }

    SubScreen(stringResource(R.string.share_app_title), onBack) {
        Column(
            Modifier.verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                stringResource(R.string.share_app_text),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Padding comes before background, so only the inner area is painted white and the 16
            // dp bands above and below stay transparent.
            Canvas(
                Modifier
                    .fillMaxWidth(0.8f)
                    .aspectRatio(1f)
                    .padding(vertical = 16.dp)
                    .background(Color.White),
            ) {
                // The cells are sized from the smaller side, as the vertical padding makes the
                // canvas shorter than it is wide.
                drawQr(matrix)
            }
            Text(
                DOWNLOAD_URL,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            if (hasWhatsApp) {
                Button(
                    onClick = { send(message, context, packageName = WHATSAPP) },
                    Modifier.fillMaxWidth().padding(top = 16.dp),
                ) { Text(stringResource(R.string.share_app_whatsapp)) }
            }
            OutlinedButton(
                onClick = { send(message, context, packageName = null) },
                Modifier.fillMaxWidth().padding(top = 8.dp),
            ) { Text(stringResource(R.string.share_app_other)) }
        }
    }
}

private fun send(message: String, context: Context, packageName: String?) {
    val intent = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, message)
    // With a package set, the intent goes straight to that app; otherwise the system chooser
    // opens, with no custom title because the title is null.
    if (packageName != null) context.startActivity(intent.setPackage(packageName))
    else context.startActivity(Intent.createChooser(intent, null))
}
