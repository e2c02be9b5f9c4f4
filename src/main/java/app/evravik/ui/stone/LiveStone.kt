package app.evravik.ui.stone

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.evravik.domain.model.Stone
import app.evravik.domain.usecase.Leaves
import app.evravik.ui.theme.Gold
import java.time.LocalDate
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Horizontal release speed (px/s) from which a drag spins the stone instead of only tilting it. */
private const val FLING_SPEED = 1200f

/**
 * A [StoneMotion] fed by the accelerometer: the listener is registered while the screen is
 * resumed and removed on pause, the gaze follows gravity, and a jolt runs [onJolt] or, without
 * one, bounces and spins the stone.
 */
@Composable
fun rememberStoneMotion(onJolt: (() -> Unit)? = null): StoneMotion {
    val motion = remember { StoneMotion() }
    val ctx = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    val raw = remember { FloatArray(3) }
    val gravity = remember { FloatArray(3) }

    DisposableEffect(lifecycle, onJolt) {
        val sensors = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        val listener = RememberStoneMotionListener(raw, gravity, Ref.LongRef(), onJolt, scope, motion)
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> sensors?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
                    sensors.registerListener(listener, it, SensorManager.SENSOR_DELAY_UI)
                }
                Lifecycle.Event.ON_PAUSE -> sensors?.unregisterListener(listener)
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        StoneMotionDisposable(lifecycle, observer, sensors, listener)
    }

    // The eyes look down along gravity: held upright the gaze rests at (0, 0.3), lying flat it
    // looks straight out. Without readings the resting gaze stays.
    LaunchedEffect(motion) {
        while (true) {
            withInfiniteAnimationFrameNanos { }
            val g = SensorManager.GRAVITY_EARTH
            if (abs(gravity[0]) + abs(gravity[1]) + abs(gravity[2]) > 1f) {
                val gaze = Offset((-gravity[0] / g).coerceIn(-1f, 1f) * 0.3f, (gravity[1] / g).coerceIn(-1f, 1f) * 0.3f)
                if (gaze != motion.pupil) motion.pupil = gaze
            }
        }
    }
    return motion
}

/** A little hop: the stone lifts off its shadow and lands with a wobble. */
suspend fun bounce(motion: StoneMotion) {
    motion.lift.animateTo(1f, tween(160))
    motion.lift.animateTo(0f, spring(dampingRatio = 0.35f, stiffness = 400f))
}

/** A jolt of the phone: the stone hops and spins once, the way the jolt threw it. */
suspend fun spinOnJolt(motion: StoneMotion) = coroutineScope {
    launch { bounceOnSensorChange(motion) }
    spinMotion(motion, if (Random.nextBoolean()) 2500f else -2500f)
}

/**
 * The living stone: drawn from [seed] and [kind] wearing [eye], it blinks, looks along gravity,
 * hops and spins on a jolt, and while [interactive] hops on a tap (then [onTap]), tilts under a
 * drag, settles back and spins when flung, with leaves falling past it. A change of [reaction]
 * makes it hop, a change of [hesitation] makes it waver. [withered] shows it faded with its eyes
 * shut; [highlighted] gives it a glow; with [overflow] it may be drawn past its bounds.
 */
@Composable
fun LiveStone(
    seed: Long,
    eye: String?,
    modifier: Modifier = Modifier,
    interactive: Boolean = true,
    withered: Boolean = false,
    onTap: () -> Unit = {},
    kind: String? = null,
    reaction: Int = 0,
    hesitation: Int = 0,
    highlighted: Boolean = false,
    overflow: Boolean = false,
) {
    val shape = remember(seed, kind) { stoneShape(seed, kind) }
    val motion = rememberStoneMotion()
    val scope = rememberCoroutineScope()
    val leaves = remember { mutableStateListOf<Leaf>() }
    val clock = remember { mutableLongStateOf(0L) }
    val palette = remember { Leaves.plan(Leaves.season(LocalDate.now(), Leaves.southern())).palette }

    // Blinks every few seconds.
    LaunchedEffect(motion) {
        while (true) {
            delay(Random.nextLong(2_500, 6_000))
            motion.blink.animateTo(1f, tween(70))
            motion.blink.animateTo(0f, tween(110))
        }
    }
    LaunchedEffect(reaction) { if (reaction != 0) bounce(motion) }
    LaunchedEffect(hesitation) {
        if (hesitation != 0) {
            motion.tilt.snapTo(6f)
            settleTilt(motion)
        }
    }
    if (interactive) LaunchedEffect(Unit) { runLeaves(leaves, clock) }

    var m = if (overflow) modifier else modifier.clipToBounds()
    if (withered) m = m.alpha(0.5f)
    if (interactive) {
        m = m.pointerInput(onTap) {
            detectTapGestures {
                scope.launch { bounce(motion) }
                onTap()
            }
        }.pointerInput(Unit) {
            val tracker = VelocityTracker()
            detectDragGestures(
                onDragStart = { tracker.resetTracking() },
                onDragEnd = {
                    val vx = tracker.calculateVelocity().x
                    scope.launch { settleTilt(motion) }
                    if (abs(vx) > FLING_SPEED) scope.launch { spinMotion(motion, vx) }
                },
                onDragCancel = { scope.launch { resetTilt(motion) } },
            ) { change, drag ->
                change.consume()
                tracker.addPosition(change.uptimeMillis, change.position)
                scope.launch { tiltByDrag(motion, drag) }
            }
        }
    }

    Canvas(m) {
        if (highlighted) {
            drawCircle(
                Brush.radialGradient(listOf(Gold.copy(alpha = 0.35f), Color.Transparent)),
                radius = size.minDimension * 0.6f,
            )
        }
        drawStone(
            shape, eye, false,
            pupil = motion.pupil,
            blink = if (withered) 1f else motion.blink.value,
            lift = motion.lift.value,
            spin = motion.tilt.value + motion.spinAngle.value,
        )
        // Each leaf drifts across from the right, sinking by its drop and swaying as it goes.
        val now = clock.longValue
        for (leaf in leaves) {
            val t = ((now - leaf.start).toFloat() / leaf.duration).coerceIn(0f, 1f)
            val a = 2f * PI.toFloat() * leaf.waves * t + leaf.phase
            val c = Offset(
                size.width * (1.05f - 1.1f * t),
                size.height * (leaf.y0 + leaf.drop * t + leaf.wave * sin(a)),
            )
            drawLeafArt(
                leafShapeFor(palette, Random(leaf.start)), c, size.minDimension * 0.09f * leaf.scale,
                leaf.spin * t + leaf.sway * sin(a), leaf.color, leaf.color.alpha, flip = cos(a),
            )
        }
    }
}

/** Shows a [stone] through [LiveStone], wearing its eye. */
@Composable
fun StoneView(
    stone: Stone,
    modifier: Modifier = Modifier,
    interactive: Boolean = true,
    highlighted: Boolean = false,
    overflow: Boolean = false,
) {
    LiveStone(
        stone.seed, stone.wornEye, modifier, interactive,
        kind = stone.kind, highlighted = highlighted, overflow = overflow,
    )
}
