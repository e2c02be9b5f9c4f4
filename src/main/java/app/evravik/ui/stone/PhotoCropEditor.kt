/*
 * Shows a square, full-screen crop dialog for a bitmap and keeps a single CropState that touch
 * gestures, the 90° button and the fine-rotation slider all edit. Every edit goes through
 * PhotoCrop.clamp with the source's pixel size before it is stored. The canvas asks PhotoCrop.ops
 * for the draw transform on each recomposition. The chosen state leaves only through onDone, and
 * cancelling reports nothing.
 */
package app.evravik.ui.stone

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.evravik.R
import app.evravik.domain.photo.CropState
import app.evravik.domain.photo.PhotoCrop

/**
 * Full-screen crop editor: free pan/zoom plus 90° rotation steps and a ±15°
 * fine rotation slider. The frame is square.
 *
 * All geometry is the pure [PhotoCrop] model — gestures and the preview canvas share the
 * same clamped crop state.
 */
@Composable
fun PhotoCropEditor(
    source: Bitmap,
    onDone: (CropState) -> Unit,
    onCancel: () -> Unit,
) {
    // These source pixel sizes are passed to every clamp and ops call, so the model always works
    // against the real image dimensions.
    val imageW = source.width
    val imageH = source.height
    val image = remember(source) { source.asImageBitmap() }
    // Keyed on source, so a new bitmap also resets the crop to a default CropState.
    var crop by remember(source) { mutableStateOf(CropState()) }

    Dialog(onDismissRequest = onCancel, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.photo_crop_title), color = Color.White, style = MaterialTheme.typography.titleMedium)

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clipToBounds()
                    .border(1.dp, Color.White.copy(alpha = 0.8f))
                    .pointerInput(source) {
                        // The callback reads the delegated crop state on every event, so each step
                        // builds on the latest clamped value. Zoom multiplies, so 1.5 followed by
                        // a 1.2 pinch becomes 1.8 before clamping.
                        detectTransformGestures { _, pan, zoom, _ ->
                            // Pan is given in screen px; convert to display-fraction so it
                            // is independent of the on-screen frame size.
                            val w = size.width.toFloat().coerceAtLeast(1f)
                            // Both axes are divided by the width because the frame is square. For
                            // example, 120 px of pan on a 600 px frame adds 0.2.
                            val next = crop.copy(
                                zoom = crop.zoom * zoom,
                                panX = crop.panX + pan.x / w,
                                panY = crop.panY + pan.y / w,
                            )
                            // Only the clamped result is stored, so an out-of-range gesture never
                            // reaches the preview or onDone.
                            crop = PhotoCrop.clamp(imageW, imageH, next)
                        }
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // The aspectRatio(1f) modifier makes width equal height, so s serves as the
                    // side length for both the transform and the guides.
                    val s = size.width
                    val ops = PhotoCrop.ops(imageW, imageH, crop, s)
                    // The steps apply to the image in reverse of how they are listed. The image is
                    // first shifted by ix/iy, then scaled and rotated about the origin, then
                    // placed at tx/ty. Reordering them moves or skews the preview.
                    withTransform({
                        translate(ops.tx, ops.ty)
                        rotate(ops.degrees, Offset.Zero)
                        scale(ops.scale, ops.scale, pivot = Offset.Zero)
                        translate(ops.ix, ops.iy)
                    }) {
                        drawImage(image)
                    }
                    // rule-of-thirds framing guide
                    for (i in 1..2) {
                        // For i = 1 and 2 the lines fall at s/3 and 2s/3, for example 300 and 600
                        // on a 900 px frame.
                        val f = s * i / 3f
                        drawLine(Color.White.copy(0.25f), Offset(f, 0f), Offset(f, s), strokeWidth = 1f)
                        drawLine(Color.White.copy(0.25f), Offset(0f, f), Offset(s, f), strokeWidth = 1f)
                    }
                    // This 2 px stroke sits inside the 1 dp border of the Box.
                    drawRect(Color.White.copy(0.5f), style = Stroke(width = 2f))
                }
            }

            Text(stringResource(R.string.photo_crop_hint), color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall)

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The quarter count is incremented and then passed through clamp like every other
                // edit.
                OutlinedButton(onClick = {
                    crop = PhotoCrop.clamp(imageW, imageH, crop.copy(quarter = crop.quarter + 1))
                }) { Text("⟲ 90°") }
                // The value is shown with its sign and no decimals, so -7.4 displays as "-7°" and
                // 3 as "+3°".
                Text(
                    stringResource(R.string.photo_fine) + " " + "%+.0f°".format(crop.fine),
                    color = Color.White,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Each drag step goes through clamp, and the slider keeps fine within ±15.
            Slider(
                value = crop.fine,
                onValueChange = { v -> crop = PhotoCrop.clamp(imageW, imageH, crop.copy(fine = v)) },
                valueRange = -15f..15f,
                modifier = Modifier.fillMaxWidth(),
            )

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // Dismissing the dialog with back or an outside tap also calls onCancel.
                TextButton(onClick = onCancel) { Text(stringResource(R.string.settings_cancel)) }
                // The dialog does not close itself. It stays until the caller stops composing it.
                Button(onClick = { onDone(crop) }) { Text(stringResource(R.string.action_apply)) }
            }
        }
    }
}
