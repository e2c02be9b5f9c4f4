/*
 * Zoom and pan are Compose state, so readers recompose when either changes; every mutator except
 * reset routes pan through clamp, which does nothing until area is set.
 */
package app.evravik.ui.map

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CenterFocusStrong
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.evravik.R
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Map view state: zoom + pan over a zoomable/pannable area. */
class MapViewport(initialZoom: Float = MIN, initialPan: Offset = Offset.Zero) {
    var zoom by mutableStateOf(initialZoom)
        private set
    var pan by mutableStateOf(initialPan)
        private set
    var area: Size = Size.Zero

    /** Keeps the map filling the viewport — no empty space beyond its edges. */
    fun clamp(p: Offset, z: Float = zoom): Offset =
        if (area == Size.Zero) p
        else Offset(
            p.x.coerceIn(area.width - area.width * z, 0f),
            p.y.coerceIn(area.height - area.height * z, 0f)
        )

    /** Zooms around the centroid, keeping the map point under it in place, then applies the drag. */
    fun transform(centroid: Offset, drag: Offset, factor: Float) {
        val newZoom = (zoom * factor).coerceIn(MIN, MAX)
        // Uses the old zoom, so zoom must be assigned only after pan. E.g. zoom 2, pan 0, centroid
        // 100, factor 2 gives map point 50 and pan 100 − 50·4 = −100 before drag and clamping.
        val pointUnderFinger = (centroid - pan) / zoom
        pan = clamp(centroid + drag - pointUnderFinger * newZoom, newZoom)
        zoom = newZoom
    }

    /**
     * Clamps against the current zoom, leaving zoom unchanged.
     */
    fun moveTo(p: Offset) { pan = clamp(p) }

    fun set(z: Float, p: Offset) {
        // Zoom is coerced first, so clamp works from the limited value.
        zoom = z.coerceIn(MIN, MAX); pan = clamp(p, zoom)
    }

    fun reset() { zoom = MIN; pan = Offset.Zero }

    companion object {
        const val MIN = 1f
        const val MAX = 12f
    }
}

/*
 * Provides a clipped map canvas that turns drag, pinch, fling, double-tap and toolbar presses into
 * calls on a shared MapViewport, then draws a cached layer under that viewport's pan and zoom. The
 * gesture loop, the tap detector and the buttons all drive the same viewport and share two
 * remembered Animatables, so any new touch first stops a running fling or zoom. Each draw reads
 * pan and zoom from the viewport and applies them as a translate-then-scale matrix around the
 * cached drawing. The overlay is drawn afterwards in untransformed screen space, and the canvas
 * size is written back to the viewport for the buttons' zoom centre.
 */
/**
 * The shared gesture surface for the map screens: one-finger drag scrolls the
 * map, pinch zooms around the fingers, a flick animates a scroll and a
 * double-tap a smooth zoom. Zoom and reset buttons sit in the bottom-end corner.
 *
 * [cache] builds the static layer, rebuilt when the canvas size changes; pan/zoom
 * are applied as a matrix at draw time. [overlay] draws on top without the
 * pan/zoom transform and receives the current zoom.
 */
@Composable
fun MapCanvas(
    modifier: Modifier,
    viewport: MapViewport = remember { MapViewport() },
    cache: (Size) -> DrawScope.() -> Unit,
    overlay: DrawScope.(Float) -> Unit = {},
) {
    // Animations run in the composition's scope, so they are cancelled when the canvas leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Remembered so the touch loop, the double-tap handler and the reset button all stop or
    // restart the same fling animation.
    val flingAnim = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
    val zoomAnim = remember { Animatable(1f) }

    // Clipping keeps a panned or zoomed drawing from spilling outside the canvas bounds.
    Box(modifier.clipToBounds()) {
        Box(
            Modifier
                .matchParentSize()
                .testTag("map")
                .semantics { contentDescription = "map" }
                .pointerInput(viewport) {
                    // Each pass of this block handles one gesture, from the first finger down
                    // until every finger is lifted.
                    awaitEachGesture {
                        // With requireUnconsumed false, the gesture still starts when another
                        // handler has already consumed the down event.
                        val first = awaitFirstDown(requireUnconsumed = false)
                        first.consume()
                        // A new gesture interrupts any fling or zoom in progress.
                        scope.launch {
                            flingAnim.stop()
                            zoomAnim.stop()
                        }
                        val velocity = VelocityTracker()
                        velocity.addPosition(first.uptimeMillis, first.position)
                        var multiTouch = false
                        while (true) {
                            val event = awaitPointerEvent()
                            val active = event.changes.filter { it.pressed }
                            // The loop ends when no pointer is still pressed, meaning the last
                            // finger has been lifted.
                            if (active.isEmpty()) break
                            // Once a second finger appears, the flag stays set for the rest of the
                            // gesture, which later suppresses the fling.
                            if (active.size > 1) multiTouch = true
                            val zoomDelta = event.calculateZoom()
                            val panDelta = event.calculatePan()
                            // Passing useCurrent false takes the centroid of the previous
                            // positions, which matches the frame that the pan and zoom deltas are
                            // measured from.
                            val centroid = event.calculateCentroid(useCurrent = false)
                            // Frames with no movement and no scale change make no viewport call.
                            if (zoomDelta != 1f || panDelta != Offset.Zero) {
                                viewport.transform(
                                    if (centroid.isSpecified) centroid else Offset.Zero,
                                    panDelta,
                                    zoomDelta,
                                )
                            }
                            // Velocity follows only the first pressed pointer, which is the only
                            // finger in the single-touch case that can fling.
                            active.firstOrNull()?.let { velocity.addPosition(it.uptimeMillis, it.position) }
                            // Only moved changes are consumed, so other handlers can tell this
                            // drag was already used.
                            event.changes.forEach { if (it.positionChanged()) it.consume() }
                        }
                        // A pinch never ends in a fling, even if one finger lifts last with speed.
                        if (!multiTouch) {
                            val speed = velocity.calculateVelocity()
                            val fling = Offset(speed.x, speed.y)
                            // The threshold is in pixels per second; for example, a velocity of
                            // (200, 250) has a length of about 320, so it flings.
                            if (fling.getDistance() > 300f) {
                                scope.launch {
                                    // The decay starts from the viewport's current pan, because
                                    // drags may have moved it since the last fling.
                                    flingAnim.snapTo(viewport.pan)
                                    // A friction multiplier of 2.2, above the default of 1, makes
                                    // the flick slow to a stop sooner.
                                    flingAnim.animateDecay(
                                        fling,
                                        exponentialDecay(frictionMultiplier = 2.2f),
                                    ) {
                                        viewport.moveTo(value)
                                        // If the viewport did not take the new position,
                                        // end the animation too.
                                        if (viewport.pan != value) scope.launch { flingAnim.stop() }
                                    }
                                }
                            }
                        }
                    }
                }
                .pointerInput(viewport) {
                    detectTapGestures(
                        onDoubleTap = { screenPos ->
                            scope.launch {
                                // Double-tap smooth zoom around the tapped spot.
                                val current = viewport.zoom
                                // Doubling is capped at 12 and wraps back to 1 from 9 or above: 3
                                // goes to 6, 6 goes to 12, and 10 goes to 1.
                                val target = if (current >= 9f) MapViewport.MIN else (current * 2f).coerceAtMost(MapViewport.MAX)
                                // Starting from the live zoom avoids a jump when a pinch or button
                                // has changed it since the last animation.
                                zoomAnim.snapTo(current)
                                zoomAnim.animateTo(target, animationSpec = spring(stiffness = Spring.StiffnessMediumLow)) {
                                    // Each frame passes the ratio of the animated value to the
                                    // current zoom; for example, a zoom of 2 with a value of 2.5
                                    // asks for a factor of 1.25.
                                    viewport.transform(screenPos, Offset.Zero, value / viewport.zoom)
                                }
                            }
                        },
                    )
                }
                .drawWithCache {
                    // Records the canvas size so the zoom buttons can find the centre of the view.
                    viewport.area = size
                    val drawCached = cache(size) // rebuilt when the canvas size changes
                    onDrawBehind {
                        val canvas = drawContext.canvas
                        // The size is saved alongside the canvas state so both can be put back in
                        // the finally block.
                        val savedSize = drawContext.size
                        canvas.save()
                        try {
                            // Apply pan/zoom as a matrix around the cached drawing.
                            val t = drawContext.transform
                            // Translating before scaling about the origin maps a cached point p to
                            // pan plus zoom times p; with pan (10, 0) and zoom 2, the point (5, 5)
                            // lands at (20, 10).
                            t.translate(viewport.pan.x, viewport.pan.y)
                            t.scale(viewport.zoom, viewport.zoom, Offset.Zero)
                            drawCached()
                        } finally {
                            // Never leak the transform to a sibling layer if draw throws.
                            canvas.restore()
                            drawContext.size = savedSize
                        }
                        // Drawn after the restore, so the overlay uses screen coordinates and only
                        // learns the zoom through its argument.
                        overlay(viewport.zoom)
                    }
                },
        )
        // Toolbar: zoom in, zoom out and reset.
        Column(
            Modifier
                .align(Alignment.BottomEnd)
                .padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Each press doubles the zoom around the canvas centre, limited to 12.
            FilledTonalIconButton(
                onClick = { zoomBy(viewport, scope, zoomAnim, 2f) },
                Modifier.size(36.dp),
            ) { Icon(Icons.Filled.Add, stringResource(R.string.map_zoom_in)) }
            // Each press halves the zoom around the canvas centre, limited to 1.
            FilledTonalIconButton(
                onClick = { zoomBy(viewport, scope, zoomAnim, 0.5f) },
                Modifier.size(36.dp),
            ) { Icon(Icons.Filled.Remove, stringResource(R.string.map_zoom_out)) }
            // The fling is stopped before the reset so a running decay cannot move the view away
            // again.
            FilledTonalIconButton(
                onClick = {
                    scope.launch { flingAnim.stop() }
                    viewport.reset()
                },
                Modifier.size(36.dp),
            ) { Icon(Icons.Filled.CenterFocusStrong, stringResource(R.string.map_reset_view)) }
        }
    }
}

/**
 * Animates the zoom by a factor around the centre of the last drawn canvas size, clamping the
 * target to the range 1 to 12.
 */
private fun zoomBy(
    viewport: MapViewport,
    scope: CoroutineScope,
    zoomAnim: Animatable<Float, AnimationVector1D>,
    factor: Float,
) {
    // The centre is fixed when the button is pressed, using the size recorded during the last
    // draw.
    val centre = Offset(viewport.area.width / 2f, viewport.area.height / 2f)
    scope.launch {
        zoomAnim.snapTo(viewport.zoom)
        // The target is clamped; for example, a zoom of 8 times 2 gives 12 rather than 16, and 1.5
        // times 0.5 gives 1.
        zoomAnim.animateTo((viewport.zoom * factor).coerceIn(MapViewport.MIN, MapViewport.MAX), spring(stiffness = 500f)) {
            // Like the double-tap, each frame applies only the remaining ratio from the current
            // zoom to the animated value.
            viewport.transform(centre, Offset.Zero, value / viewport.zoom)
        }
    }
}

/**
 * Whether this [Offset] holds real coordinates. [Offset.Unspecified] (the
 * gesture centroid when no finger is down) is NaN, and +/-Infinity also counts
 * as a missing anchor, so the test rejects anything but finite values.
 */
private val Offset.isSpecified: Boolean
    get() = abs(x) <= Float.MAX_VALUE && abs(y) <= Float.MAX_VALUE
