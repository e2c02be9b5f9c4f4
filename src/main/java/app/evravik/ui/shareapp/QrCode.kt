package app.evravik.ui.shareapp

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

/** [text] as a square QR code, dark modules on white with a one-module quiet zone. */
@Composable
fun QrCode(text: String, modifier: Modifier = Modifier) {
    val matrix = remember(text) {
        QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 1))
    }
    Canvas(modifier.aspectRatio(1f).background(Color.White)) { drawQr(matrix) }
}

/** Draws [matrix]'s dark modules in black, the cells sized from the canvas's smaller side. */
fun DrawScope.drawQr(matrix: BitMatrix) {
    val cell = size.minDimension / matrix.width
    for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
        if (matrix[x, y]) {
            // The extra half pixel overlaps neighbouring cells so no hairline seams show where
            // fractional cell edges meet.
            drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell + 0.5f, cell + 0.5f))
        }
    }
}
