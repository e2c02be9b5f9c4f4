package app.evravik.ui.map

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.evravik.R
import app.evravik.data.remote.Api
import app.evravik.domain.model.AppData
import app.evravik.ui.SubScreen
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

// World map of stone counts per map cell, with pinch-zoom and pan.
@Composable
fun WorldMapScreen(data: AppData, onBack: () -> Unit) {
    // Context is needed only to load the land outline once.
    val context = LocalContext.current
    // Remembered so the outline is loaded once, not on every recomposition.
    val land = remember { WorldShape.load(context) }
    var map by remember { mutableStateOf<Api.WorldMap?>(null) }
    var failed by remember { mutableStateOf(false) }
    // A Unit key runs the fetch once when the screen enters composition; later changes to data do
    // not refetch.
    LaunchedEffect(Unit) {
        val token = data.account?.token
        // With no token or an unconfirmed account, the screen shows as unavailable without calling
        // the server.
        if (token == null || !data.account!!.confirmed) { failed = true; return@LaunchedEffect }
        // Any exception from the request leaves map null and shows the unavailable text.
        try { map = Api.map(token) } catch (_: Throwable) { failed = true }
    }
    // Stays 0 until the map arrives.
    val count = map?.total ?: 0

    // Zoom starts at 1 and is held between 1 and 12 by the gesture handler.
    var zoom by remember { mutableFloatStateOf(1f) }
    var pan by remember { mutableStateOf(Offset.Zero) }

    // Cache resolved colors for the draw pass (the Canvas lambda runs outside a
    // composable context so MaterialTheme accessors can't be read inside it).
    val landColor = MaterialTheme.colorScheme.surfaceVariant
    val bg = MaterialTheme.colorScheme.background
    val accent = MaterialTheme.colorScheme.primary

    SubScreen(stringResource(R.string.map_title), onBack) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth().aspectRatio(2f).padding(vertical = 8.dp)
                .pointerInput(Unit) {
                    detectTransformGestures { centroid, panChange, gestureZoom, _ ->
                        val newZoom = (zoom * gestureZoom).coerceIn(1f, 12f)
                        // Keeps the content point under the gesture centroid fixed: with zoom
                        // going from 1 to 2, pan zero, no pan change and centroid (100,50), pan
                        // becomes (-100,-50), and content x 100 still lands at -100 + 100·2 = 100.
                        pan = (pan + panChange - centroid) * (newZoom / zoom) + centroid
                        // Zoom is updated after pan because the pan formula needs the old zoom.
                        zoom = newZoom
                    }
                },
        ) {
            // Drawn outside the transform so the background fills the canvas at any pan or zoom.
            drawRect(bg)
            withTransform({
                // Translate then scale about the origin gives screen = pan + zoom·content, the
                // mapping the gesture math assumes.
                translate(pan.x, pan.y); scale(zoom, zoom, Offset.Zero)
            }) {
                drawLand(land, View.WORLD, landColor)
                map?.cells?.forEach { cell ->
                    val p = View.WORLD.project(cell.lat, cell.lon, size)
                    // The square root makes circle area grow with the stone count, and dividing by
                    // zoom keeps the on-screen size fixed: 4 stones gives 2.5 + 2·1.8 = 6.1 px.
                    val r = (2.5f + sqrt(cell.stones.toFloat()) * 1.8f) / zoom
                    drawCircle(accent, radius = r, center = p)
                }
            }
        }
        Text(
            when {
                // Failure is checked first, so a failed load never shows the loading mark.
                failed -> stringResource(R.string.map_unavailable)
                map == null -> "…"
                else -> pluralStringResource(R.plurals.map_total, count, count)
            },
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            stringResource(R.string.map_note),
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
