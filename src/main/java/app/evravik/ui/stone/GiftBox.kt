package app.evravik.ui.stone

import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color

/** A wrapped gift box with a ribbon and a bow, drawn square and centred in [modifier]'s bounds. */
@Composable
fun GiftBox(modifier: Modifier = Modifier) {
    val ribbon = MaterialTheme.colorScheme.primary
    val paper = Color(0xFFF3E6CB)
    Canvas(modifier) {
        val side = minOf(size.width, size.height) * 0.8f
        val left = (size.width - side) / 2
        val top = (size.height - side) / 2 + side * 0.15f
        val lidH = side * 0.22f
        val corner = CornerRadius(side * 0.03f)
        // Body under a slightly wider lid.
        drawRoundRect(paper, Offset(left + side * 0.05f, top + lidH), Size(side * 0.9f, side * 0.85f - lidH), corner)
        drawRoundRect(paper.copy(red = paper.red * 0.92f, green = paper.green * 0.92f),
            Offset(left, top), Size(side, lidH), corner)
        // The ribbon: down the middle and around the lid.
        drawRect(ribbon, Offset(left + side * 0.44f, top), Size(side * 0.12f, side * 0.85f))
        drawRect(ribbon, Offset(left, top + lidH * 0.35f), Size(side, lidH * 0.3f))
        // The bow: two loops and a knot.
        val knot = Offset(left + side / 2, top)
        drawOval(ribbon, Offset(knot.x - side * 0.22f, knot.y - side * 0.13f), Size(side * 0.2f, side * 0.13f))
        drawOval(ribbon, Offset(knot.x + side * 0.02f, knot.y - side * 0.13f), Size(side * 0.2f, side * 0.13f))
        drawCircle(ribbon, side * 0.045f, knot)
    }
}
