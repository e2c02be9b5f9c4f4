package app.evravik.ui.pile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import app.evravik.ui.stone.rememberStoneMotion
import app.evravik.ui.theme.Gold
import kotlin.random.Random

/** The items stacked at rest like the pile, each with its piece; [seed] sets the jitter. */
fun restingHeap(items: List<HeapItem>, seed: Int): List<Pair<HeapItem, Piece>> =
    items.zip(stackPile(items.map { Triple(it.seed, it.eye, it.kind) }, Random(seed)))

/**
 * Draws the heap with [pupil] as the eyes' gaze at time [t] in seconds; a piece carrying a burden
 * gets a gold dot, a photo a blue one and a voice a red one.
 */
fun DrawScope.drawHeap(heap: List<Pair<HeapItem, Piece>>, pupil: Offset?, t: Float) {
    drawPile(heap.map { it.second }, pupil, t)
    val s = size.width * 0.2f
    heap.forEach { (item, p) ->
        val marks = listOfNotNull(Gold.takeIf { item.mark != null }, PHOTO.takeIf { item.photo }, VOICE.takeIf { item.voice })
        marks.forEachIndexed { i, color ->
            drawCircle(color, s * 0.06f, p.center(size.width, size.height) + Offset(s * (0.3f - i * 0.15f), -s * 0.3f))
        }
    }
}

private val PHOTO = Color(0xFF4A7FB5)
private val VOICE = Color(0xFFC0504D)

/** The heap at rest, blinking; a tap reports the index of the topmost item under it and where. */
@Composable
fun HeapCanvas(items: List<HeapItem>, seed: Int, modifier: Modifier = Modifier, onItemTap: (Int, Offset) -> Unit) {
    val heap = remember(items, seed) { restingHeap(items, seed) }
    val motion = rememberStoneMotion()
    val t = remember { mutableLongStateOf(0L) }
    LaunchedEffect(Unit) { while (true) withFrameNanos { t.longValue = it } }
    Canvas(modifier.pointerInput(heap) {
        detectTapGestures { at ->
            val s = size.width * 0.2f
            // Later pieces are drawn on top, so the search runs from the last one.
            val hit = heap.indexOfLast { (_, p) -> (p.center(size.width.toFloat(), size.height.toFloat()) - at).getDistance() < s / 2 }
            if (hit >= 0) onItemTap(hit, at)
        }
    }) {
        drawHeap(heap, motion.pupil, t.longValue / 1_000_000_000f)
    }
}
