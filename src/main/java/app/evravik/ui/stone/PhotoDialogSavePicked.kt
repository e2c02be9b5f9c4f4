/*
 * Saves the crop, clears the dialog's source state, then gives the reference to onPicked or sets
 * the save error message.
 */
package app.evravik.ui.stone

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import app.evravik.R
import app.evravik.domain.photo.CropState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleCroppedPhoto(
    onPicked: (String) -> Unit,
    context: Context,
    src: ByteArray,
    bmp: Bitmap,
    state: CropState,
    sourceBitmap: MutableState<Bitmap?>,
    sourceBytes: MutableState<ByteArray?>,
    error: MutableState<Int?>,
) {
    // Rendering and storing run on Dispatchers.IO, and the state writes happen back in the
    // caller's context.
    val ref = withContext(Dispatchers.IO) { saveCroppedPhoto(context, src, bmp, state) }
    // Descarta o bitmap e os bytes de origem antes de entregar a referência.
    sourceBitmap.value = null; sourceBytes.value = null
    if (ref != null) onPicked(ref) else error.value = R.string.photo_err_save
}
