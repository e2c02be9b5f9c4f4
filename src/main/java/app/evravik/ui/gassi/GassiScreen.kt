/*
 * Runs a walk session through three phases (intro, walking, done), chosen by the `walking` and
 * `done` flags. Starting can first ask for activity-recognition permission. The permission
 * callback starts the walk whether or not it was granted. While walking, a step-counter listener
 * and a once-a-minute loop fill `steps`, `minutes` and `track`. Both are effects inside `if
 * (walking)` blocks, so they stop as soon as the walk ends and their last values stay for the
 * summary. Distance is the sum of great-circle legs between consecutive track points.
 */
package app.evravik.ui.gassi

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.evravik.R
import app.evravik.data.location.Whereabouts
import app.evravik.domain.model.Stone
import app.evravik.ui.SubScreen
import app.evravik.ui.stone.LiveStone
import kotlinx.coroutines.delay
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

@Composable
fun GassiScreen(stone: Stone, locationAllowed: Boolean, onBack: () -> Unit) {
    val context = LocalContext.current
    var walking by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf(false) }
    var minutes by remember { mutableIntStateOf(0) }
    // Each point is (latitude, longitude), the order that `haversine` reads through `first` and
    // `second`.
    val track = remember { mutableStateListOf<Pair<Double, Double>>() }

    // Schritte: ab Gassi-Start zaehlt der Schrittzaehler des Geraets
    val sensorSteps = remember {
        // Null when the device has no step counter or no sensor service; the lookup is remembered
        // once per screen.
        context.getSystemService(SensorManager::class.java)
            ?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
    }
    var steps by remember { mutableIntStateOf(0) }

    // Below Android Q step counting needs no runtime permission, so it counts as permitted there.
    var stepsPermitted by remember {
        mutableStateOf(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                ContextCompat.checkSelfPermission(
                    context, Manifest.permission.ACTIVITY_RECOGNITION,
                ) == PackageManager.PERMISSION_GRANTED
        )
    }
    val askSteps = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        stepsPermitted = granted
        // The walk starts even on denial; step lines then fall back to `gassi_no_steps`.
        walking = true
    }

    val showSteps = sensorSteps != null && stepsPermitted
    if (walking && showSteps) {
        // Keyed on `Unit`, so the listener is registered once per walk and unregistered when
        // `walking` turns false and this block leaves composition.
        DisposableEffect(Unit) {
            // `sensorSteps` can only be non-null if this service existed, so `!!` holds here.
            val sm = context.getSystemService(SensorManager::class.java)!!
            var base = -1f
            val listener = object : SensorEventListener {
                override fun onSensorChanged(e: SensorEvent) {
                    // The step counter reports a running total, so the first event becomes the
                    // baseline (`-1` marks "unset"). Example: first reading 12000, later 12350,
                    // gives 350 steps.
                    if (base < 0f) base = e.values[0]
                    steps = (e.values[0] - base).toInt()
                }
                override fun onAccuracyChanged(s: Sensor?, a: Int) {}
            }
            sm.registerListener(listener, sensorSteps, SensorManager.SENSOR_DELAY_UI)
            onDispose { sm.unregisterListener(listener) }
        }
    }

    if (walking) {
        // Standort-Strecke und Zeit, jede Minute ein Punkt
        LaunchedEffect(Unit) {
            // Runs until the effect is cancelled when `walking` turns false, which normally
            // happens during `delay`.
            while (true) {
                if (locationAllowed) {
                    // Skipped when `current` returns null. A point equal to the last one is not
                    // added, so standing still adds no zero-length legs.
                    Whereabouts.current(context)?.let { point ->
                        if (track.lastOrNull() != point) track.add(point)
                    }
                }
                delay(60_000)
                // `minutes` rises only after a full wait, so it counts whole elapsed minutes;
                // stopping at 90 seconds shows 1.
                minutes += 1
            }
        }
    }

    // Recomputed on each recomposition; with fewer than two points `zipWithNext` is empty and the
    // sum is 0.0.
    val distanceKm = track.zipWithNext { a, b -> haversine(a, b) }.sum()

    SubScreen(title = stringResource(R.string.care_walk), onBack = onBack) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            LiveStone(
                seed = stone.seed,
                eye = stone.wornEye,
                kind = stone.kind,
                modifier = Modifier.fillMaxWidth().height(200.dp),
                interactive = false,
            )

            // `done` is checked first, because stopping sets `walking` false and `done` true
            // together.
            when {
                done -> {
                    Text(
                        stringResource(R.string.gassi_done_title),
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    // The same condition as `showSteps`, so the summary only claims steps when
                    // they were actually counted.
                    val stepLine = if (stepsPermitted && sensorSteps != null) {
                        pluralStringResource(R.plurals.gassi_you_steps, steps, steps)
                    } else {
                        stringResource(R.string.gassi_no_steps)
                    }
                    Text(stepLine, style = MaterialTheme.typography.titleMedium)
                    if (stepsPermitted && sensorSteps != null) {
                        Text(
                            stringResource(R.string.gassi_stone_steps),
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                    val distanceLine = when {
                        !locationAllowed -> stringResource(R.string.gassi_you_unknown)
                        // Under 2 km a generic short text is shown. Otherwise `toInt` truncates,
                        // so 3.8 km shows as 3.
                        distanceKm < 2.0 -> stringResource(R.string.gassi_you_short)
                        else -> stringResource(R.string.gassi_you_km, distanceKm.toInt())
                    }
                    Text(distanceLine, style = MaterialTheme.typography.titleMedium)
                    Text(
                        stringResource(R.string.gassi_stone),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        stringResource(R.string.gassi_minutes, minutes),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                walking -> {
                    Text(
                        stringResource(R.string.gassi_running),
                        modifier = Modifier.padding(vertical = 8.dp),
                        textAlign = TextAlign.Center,
                    )
                    val stepLine = if (stepsPermitted && sensorSteps != null) {
                        pluralStringResource(R.plurals.gassi_steps_live, steps, steps)
                    } else {
                        stringResource(R.string.gassi_no_steps)
                    }
                    Text(
                        stepLine,
                        style = MaterialTheme.typography.displaySmall,
                        modifier = Modifier.padding(bottom = 12.dp),
                    )
                    // Clearing `walking` disposes the sensor listener and cancels the loop,
                    // freezing steps, minutes and track.
                    Button(
                        onClick = { walking = false; done = true },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.gassi_stop)) }
                }
                else -> {
                    Text(
                        stringResource(R.string.gassi_intro),
                        modifier = Modifier.padding(vertical = 8.dp),
                    )
                    Button(
                        onClick = {
                            if (!stepsPermitted && sensorSteps != null &&
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            ) {
                                askSteps.launch(Manifest.permission.ACTIVITY_RECOGNITION)
                            } else {
                                walking = true
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.gassi_start)) }
                }
            }
        }
    }
}

// Strecke zwischen zwei Punkten in Kilometern (grosser Kreis)
private fun haversine(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
    // Mean Earth radius in kilometres, so the result is in kilometres.
    val r = 6371.0
    val dLat = Math.toRadians(b.first - a.first)
    val dLon = Math.toRadians(b.second - a.second)
    val lat1 = Math.toRadians(a.first)
    val lat2 = Math.toRadians(b.first)
    // Haversine term from the latitude and longitude differences, weighted by the cosines of both
    // latitudes.
    val h = sin(dLat / 2) * sin(dLat / 2) +
        cos(lat1) * cos(lat2) * sin(dLon / 2) * sin(dLon / 2)
    // Example: points one degree of latitude apart give dLat ≈ 0.017453, h ≈ 7.615e-5, sqrt ≈
    // 0.0087265, and 2 × 6371 × asin of that ≈ 111.2 km.
    return 2 * r * asin(sqrt(h))
}
