/*
 * Reads a trade link from a photographed QR code off the main thread and always deletes the photo
 * afterwards. On success it fills the code, key and link-kind fields; otherwise it only sets the
 * error flag.
 */
package app.evravik.ui.trade

import android.graphics.BitmapFactory

import androidx.compose.runtime.MutableState

import app.evravik.data.remote.Parcels

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun scanQrLink(
    file: File,
    qrError: MutableState<Boolean>,
    input: MutableState<String>,
    keyInput: MutableState<String>,
    linkKinds: MutableState<List<String>>,
) {
    val data = withContext(Dispatchers.Default) {
        val result = runCatching {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, opts)
            var sample = 1
            // The sample size doubles while the longest side, divided by twice the sample, stays
            // at 1600 or more. For example, 4000 px gives a sample of 2, and 3000 px stays at 1.
            while (maxOf(opts.outWidth, opts.outHeight) / (sample * 2) >= 1600) sample *= 2
            val bitmap = BitmapFactory.decodeFile(
                file.path,
                BitmapFactory.Options().apply { inSampleSize = sample },
            )
            bitmap?.let(::decodeQr)?.let(::parseTradeLink)
        }.getOrNull()
        file.delete() // the scanned photo is removed whether or not decoding worked
        result
    }
    // On failure, the earlier input, key and kinds stay untouched.
    if (data == null) {
        qrError.value = true
    } else {
        qrError.value = false
        input.value = data.code
        // A link without a key keeps whatever key was already entered.
        data.key?.let { key -> keyInput.value = Parcels.formatKey(key) }
        linkKinds.value = data.kinds
    }
}
