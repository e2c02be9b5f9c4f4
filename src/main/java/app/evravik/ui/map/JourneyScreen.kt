/*
 * Shows one stone's route. A launched fetch loads the journey for the stone's id and fills the
 * shared `journey` and `failed` state. The Canvas paints the sea and the land outline, then draws
 * the route over a view fitted to the route points. The text below shows an error, a placeholder,
 * an empty notice or a summary. The Canvas and the text both re-run when that state changes.
 */
package app.evravik.ui.map

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.evravik.R
import app.evravik.data.remote.Api
import app.evravik.domain.model.AppData
import app.evravik.domain.model.Stone
import app.evravik.ui.SubScreen

/**
 * The journey of a single stone, drawn as a route over the world map.
 */
@Composable
fun JourneyScreen(data: AppData, stone: Stone, onBack: () -> Unit) {
    val context = LocalContext.current
    // `remember` keeps the loaded land shape across recompositions, so it is loaded once while the
    // screen stays composed.
    val land = remember { WorldShape.load(context) }
    var journey by remember { mutableStateOf<Api.Journey?>(null) }
    var failed by remember { mutableStateOf(false) }

    // Keyed on `stone.id`, so the fetch starts again when a different stone is shown.
    LaunchedEffect(stone.id) {
        val token = data.account?.token
        // With no token or an unconfirmed account, no request is sent and the map-unavailable text
        // is shown.
        if (token == null || data.account?.confirmed != true) {
            failed = true
            return@LaunchedEffect
        }
        // `runCatching` turns any exception from the request into `failed = true` instead of
        // letting it escape the effect.
        runCatching { Api.journey(token, stone.id) }
            .onSuccess { journey = it }
            .onFailure { failed = true }
    }

    val surface = MaterialTheme.colorScheme.surfaceVariant
    val sea = MaterialTheme.colorScheme.background
    val trail = MaterialTheme.colorScheme.primary

    SubScreen(stringResource(R.string.journey_title, stone.name), onBack) {
        // A local copy lets the `when` below smart-cast it to non-null, which the delegated
        // property cannot do.
        val j = journey
        Canvas(
            Modifier
                .fillMaxWidth()
                .aspectRatio(1.4f)
                .padding(vertical = 8.dp)
                .clipToBounds()
        ) {
            drawRect(sea)
            // Until the journey arrives the list is empty, so only the sea and the land are drawn.
            val points = j?.points.orEmpty()
            // Passing width over height lets the fitted view match the canvas shape.
            val view = View.around(points.map { it.lat to it.lon }, size.width / size.height)
            drawLand(land, view, surface)

            if (points.isNotEmpty()) {
                val path = Path()
                points.forEachIndexed { i, p ->
                    val o = view.project(p.lat, p.lon, size)
                    // The first point starts the path and each later point adds a segment, so a
                    // single point draws only dots.
                    if (i == 0) path.moveTo(o.x, o.y) else path.lineTo(o.x, o.y)
                }
                drawPath(path, trail, style = Stroke(4f))
                // Every point gets a 6-pixel dot, and the white 4-pixel dot drawn next sits inside
                // the last one.
                points.forEach { drawCircle(trail, 6f, view.project(it.lat, it.lon, size)) }
                // Highlight the last point of the route.
                drawCircle(Color.White, 4f, view.project(points.last().lat, points.last().lon, size))
            }
        }

        when {
            // `failed` is checked before `j == null`, so an error replaces the loading
            // placeholder.
            failed -> Text(stringResource(R.string.map_unavailable))
            j == null -> Text("…")
            j.points.isEmpty() -> Text(stringResource(R.string.journey_empty))
            else -> {
                // The country count is used both to pick the plural form and as its format
                // argument.
                Text(
                    pluralStringResource(
                        R.plurals.journey_countries, j.countries.size, j.countries.size
                    ) + "  " + j.countries.joinToString(" ") { flag(it) },
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    stringResource(R.string.journey_km, j.km),
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    stringResource(R.string.journey_own_km),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
