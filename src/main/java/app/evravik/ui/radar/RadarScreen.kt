package app.evravik.ui.radar

import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.evravik.R
import app.evravik.data.nearby.NearbyRadar
import app.evravik.data.remote.Api
import app.evravik.domain.model.AppData
import app.evravik.domain.model.Stone
import app.evravik.ui.SubScreen
import app.evravik.ui.stone.drawStone
import app.evravik.ui.stone.stoneShape
import app.evravik.ui.trade.tradePermissions
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Radar: a sweeping line over concentric rings, with your stone at the
 * centre and other stones placed around it. Each stone's slot is seeded by
 * its seed, so the picture is stable without storing anything.
 */
@Composable
fun RadarScreen(data: AppData, myStone: Stone, onBack: () -> Unit) {
    val context = LocalContext.current
    val perms = remember { tradePermissions() }
    // True only if every permission is already held; rechecked only through the launcher result
    // below.
    var granted by remember {
        mutableStateOf(perms.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        })
    }
    val requestPermissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result -> granted = result.values.all { it } }

    // The nearby radar starts while this screen is open and stops when it closes.
    val radar = remember(myStone.id) { NearbyRadar(context.applicationContext, myStone) }
    if (granted) {
        // Keyed on radar, so a new stone id stops the old radar before the new one starts; nothing
        // runs until permissions are granted.
        DisposableEffect(radar) {
            radar.start()
            onDispose { radar.stop() }
        }
    }
    val blips by radar.blips.collectAsState()

    // What the city radar says; read again when the account's token or
    // confirmation changes.
    val cityRadar = remember { mutableStateOf<CityState>(CityState.Loading) }
    val token = data.account?.token
    val confirmed = data.account?.confirmed
    // The account is read again inside, so the request uses its latest values once either key
    // changes.
    LaunchedEffect(token, confirmed) {
        val account = data.account
        val apiToken = account?.token
        cityRadar.value = when {
            // Without an account or token no request is made.
            account == null || apiToken == null -> CityState.Offline
            !account.confirmed -> CityState.Unconfirmed
            else -> try {
                CityState.Ready(Api.radar(apiToken))
            } catch (_: Throwable) {
                // Any failure of the request shows as offline.
                CityState.Offline
            }
        }
    }

    // Where each stone shows up: its seed fixes a stable direction on screen
    // and a stable distance from the centre.
    // The city-radar sample sits in the outer ring; the city radar's nearby
    // stones sit in the inner ring, by their distance in km.
    val marks = remember(blips, cityRadar.value) {
        val liveBlips = blips.map { blip ->
            val rng = Random(blip.seed)
            // Random(seed) yields the same floats for the same seed, so a live blip keeps its
            // angle (0–360°) and its distance (0.18–0.40 of the radius) across recompositions
            // without storing them.
            Mark(blip.seed, blip.eye, rng.nextFloat() * 360f, 0.18f + rng.nextFloat() * 0.22f, blip.kind)
        }
        // City-sample stones get 0.55–0.90 of the radius, outside every live or nearby mark.
        val coarse = (cityRadar.value as? CityState.Ready)?.radar?.sample.orEmpty().map { stone ->
            val rng = Random(stone.seed)
            // keep the city sample far out
            Mark(stone.seed, stone.wornEye, rng.nextFloat() * 360f, 0.55f + rng.nextFloat() * 0.35f, stone.kind)
        }
        val real = (cityRadar.value as? CityState.Ready)?.radar?.nearby.orEmpty().map { stone ->
            val rng = Random(stone.seed)
            // 25 km maps to the rim; distance sets the ring, a seeded angle the spoke
            Mark(
                stone.seed,
                stone.wornEye,
                rng.nextFloat() * 360f,
                0.14f + (stone.km / 25f).coerceIn(0f, 1f) * 0.36f,
                stone.kind,
            )
        }
        // Marks are drawn in this order, so later entries paint over earlier ones where they
        // overlap.
        liveBlips + real + coarse
    }

    val transition = rememberInfiniteTransition(label = "sweep")
    // Linear easing over 4000 ms gives one full turn at constant speed, and 360° equals 0°, so the
    // restart does not jump.
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(animation = tween(durationMillis = 4000, easing = LinearEasing)),
        label = "angle",
    )
    // Theme colours are read here because the Canvas draw block is not composable and cannot read
    // them itself.
    val green = MaterialTheme.colorScheme.primary
    val outline = MaterialTheme.colorScheme.outline

    SubScreen(stringResource(R.string.radar_title), onBack) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Canvas(modifier = Modifier.fillMaxWidth().aspectRatio(1f).padding(8.dp)) {
            val radius = size.minDimension / 2f
            val center = Offset(x = size.width / 2f, y = size.height / 2f)

            // a faint green disc
            drawCircle(color = green.copy(alpha = 0.06f), radius = radius, center = center)

            // concentric rings
            for (ring in listOf(0.33f, 0.50f, 0.66f, 1.0f)) {
                drawCircle(
                    color = outline.copy(alpha = 0.5f),
                    radius = radius * ring,
                    center = center,
                    style = Stroke(width = 1.5f),
                )
            }
            // crosshairs, kept inside the disc
            drawLine(
                color = outline.copy(alpha = 0.3f),
                start = Offset(center.x - radius, center.y),
                end = Offset(center.x + radius, center.y),
            )
            drawLine(
                color = outline.copy(alpha = 0.3f),
                start = Offset(center.x, center.y - radius),
                end = Offset(center.x, center.y + radius),
            )

            // the sweep wedge, rotating about the centre
            rotate(degrees = angle, pivot = center) {
                // The gradient is rotated together with the wedge, so its shading stays fixed
                // relative to the wedge; the 0° edge leads as the angle grows.
                drawArc(
                    brush = Brush.sweepGradient(
                        listOf(Color.Transparent, green.copy(alpha = 0.35f)),
                        center = center,
                    ),
                    startAngle = -60f,
                    sweepAngle = 60f,
                    useCenter = true,
                    topLeft = Offset(center.x - radius, center.y - radius),
                    size = Size(radius * 2f, radius * 2f),
                )
            }

            // stones gathered around the centre — their own shape and worn eye,
            // so a radar dot is the same stone the rest of the app shows
            for (mark in marks) {
                // Degrees to radians; 0° points right and angles grow clockwise because screen y
                // grows downward.
                val rad = mark.angle * PI.toFloat() / 180f
                val pos = center + Offset(cos(rad), sin(rad)) * (radius * mark.radius)
                // A stone icon is 16% of the radius wide; the translate shifts by half of it so
                // the icon is centred on its position.
                val s = radius * 0.16f
                translate(pos.x - s / 2f, pos.y - s / 2f) {
                    // The inset shrinks the drawing area to an s × s square at the translated
                    // origin, so drawStone fills exactly that square.
                    inset(0f, 0f, size.width - s, size.height - s) {
                        drawStone(stoneShape(mark.seed, mark.kind), mark.eye, false)
                    }
                }
            }

            // your own stone at the centre
            val me = radius * 0.22f
            // Same centring as the marks, with a larger icon at 22% of the radius.
            translate(center.x - me / 2f, center.y - me / 2f) {
                inset(0f, 0f, size.width - me, size.height - me) {
                    drawStone(stoneShape(myStone.seed, myStone.kind), myStone.wornEye, false)
                }
            }
        }

        Text(
            text = stringResource(R.string.radar_status),
            modifier = Modifier.padding(vertical = 8.dp),
            style = MaterialTheme.typography.titleMedium,
        )

        Text(
            stringResource(R.string.radar_nearby_title),
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.titleMedium,
        )
        if (!granted) {
            Text(stringResource(R.string.trade_permissions), style = MaterialTheme.typography.bodySmall)
            Button(onClick = { requestPermissions.launch(perms) }) {
                Text(stringResource(R.string.trade_grant))
            }
        }
        // Live contacts first, then the city radar's nearby stones.
        val nearby = (cityRadar.value as? CityState.Ready)?.radar?.nearby.orEmpty()
        // The empty message is only shown when granted; otherwise the permission prompt stands in
        // its place.
        if (granted && blips.isEmpty() && nearby.isEmpty()) {
            Text(stringResource(R.string.radar_nearby_none), style = MaterialTheme.typography.bodyMedium)
        }
        for (blip in blips) {
            Text("• ${blip.name} · ${stringResource(R.string.serial, blip.serial)}")
        }
        for (stone in nearby) {
            Text("• ${stringResource(R.string.radar_km, stone.name, stone.km)}")
        }

        // The account's city, when set.
        data.account?.city?.takeIf { it.isNotBlank() }?.let { place ->
            Text(
                place,
                modifier = Modifier.padding(top = 16.dp),
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // What the city radar currently says.
        Text(
            text = when (val state = cityRadar.value) {
                // Shown until the first city-radar result arrives.
                CityState.Loading -> "…"
                CityState.Offline -> stringResource(R.string.radar_city_offline)
                CityState.Unconfirmed -> stringResource(R.string.radar_city_unconfirmed)
                is CityState.Ready -> {
                    val radar = state.radar
                    when {
                        // A blank city is checked before the count, so the count is never shown
                        // without a city name.
                        radar.city.isBlank() -> stringResource(R.string.radar_city_unknown)
                        // Zero has its own string; the plural receives the count twice, once to
                        // pick the form and once as a format argument.
                        radar.stones == 0 -> stringResource(R.string.radar_city_none, radar.city)
                        else -> pluralStringResource(R.plurals.radar_city, radar.stones, radar.city, radar.stones)
                    }
                }
            },
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    }
}

/** What the city radar says: still asking, no answer, no confirmed account, or its answer. */
private sealed interface CityState {
    data object Loading : CityState
    data object Offline : CityState
    data object Unconfirmed : CityState
    data class Ready(val radar: Api.Radar) : CityState
}

/**
 * One stone on the radar, drawn from its [seed], [eye] and [kind]: at [angle] degrees, [radius]
 * a share of the radar's radius away from the centre.
 */
private data class Mark(val seed: Long, val eye: String?, val angle: Float, val radius: Float, val kind: String)
