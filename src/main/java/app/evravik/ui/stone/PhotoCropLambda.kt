package app.evravik.ui.stone

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import app.evravik.domain.photo.CropState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Ao confirmar o recorte, salva a foto recortada numa coroutine do escopo do diálogo.
private class PhotoCropLambda(
    private val scope: CoroutineScope,
    private val onPicked: (String) -> Unit,
    private val context: Context,
    private val bytes: ByteArray,
    private val bitmap: Bitmap,
    private val sourceBitmap: MutableState<Bitmap?>,
    private val sourceBytes: MutableState<ByteArray?>,
    private val error: MutableState<Int?>,
) : (CropState) -> Unit by { it -> scope.launch { handleCroppedPhoto(onPicked, context, bytes, bitmap, it, sourceBitmap, sourceBytes, error) } }
