/*
 * Renders the cropped bitmap and passes it, with the source bytes, to storeCropped, returning the
 * reference. Any Throwable from either step is logged under photo.save and becomes null.
 */
package app.evravik.ui.stone

import android.content.Context
import android.graphics.Bitmap

import app.evravik.data.local.Diagnostics
import app.evravik.data.local.StonePhotos
import app.evravik.domain.photo.CropState

// Renderiza o recorte e o grava; em caso de falha registra o erro e devolve null.
internal fun saveCroppedPhoto(
    context: Context,
    src: ByteArray,
    bmp: Bitmap,
    state: CropState,
): String? = try {
    StonePhotos.storeCropped(context, src, StonePhotos.render(bmp, state))
} catch (t: Throwable) {
    Diagnostics.log(context, "photo.save", t); null
}
