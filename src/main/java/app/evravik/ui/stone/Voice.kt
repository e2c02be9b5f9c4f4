/*
 * Builds the voice dialog for a stone, along with the Canvas helpers it draws with: a speaker
 * glyph and a bar waveform. The dialog keeps all its state in remembered Compose state. It passes
 * getters and setters as lambdas to the top-level helpers so they can change that state from
 * gesture and effect code. Pressing the hold button checks the permission and then begins
 * recording. An effect samples the recorder level every 100 ms and stops the recording at the cap.
 * Releasing the button stops it, saves the downsampled wave and hands the clip name to onSaved.
 * Playback uses a MediaPlayer whose position feeds a progress fraction. The recorder and any
 * player are released when the dialog leaves composition.
 */
package app.evravik.ui.stone

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.evravik.R
import app.evravik.data.local.Diagnostics
import app.evravik.data.local.StoneVoices
import app.evravik.domain.model.Stone
import kotlinx.coroutines.delay

/** Draws a speaker glyph with two sound arcs inside a filled circle centred at [c]. */
fun DrawScope.drawSpeakerMark(c: Offset, r: Float, color: Color = Color.White) {
    // The grey backdrop has radius 1.5 r, so every part of the glyph sized by r fits inside it;
    // for example, r = 4 gives a 6-pixel circle.
    drawCircle(Color(0xFF55565A), radius = r * 1.5f, center = c)
    // The cone has a rectangular back from x - 0.9 r to x - 0.45 r, 0.7 r tall, which flares to a
    // front edge at x + 0.1 r spanning 1.7 r.
    val cone = Path().apply {
        moveTo(c.x - 0.9f * r, c.y - 0.35f * r)
        lineTo(c.x - 0.45f * r, c.y - 0.35f * r)
        lineTo(c.x + 0.1f * r, c.y - 0.85f * r)
        lineTo(c.x + 0.1f * r, c.y + 0.85f * r)
        lineTo(c.x - 0.45f * r, c.y + 0.35f * r)
        lineTo(c.x - 0.9f * r, c.y + 0.35f * r)
        close()
    }
    drawPath(cone, color)
    // The two arcs are centred on the cone's front edge. For i = 1 the radius w is 0.7 r, and for
    // i = 2 it is 1.05 r. The sweep from -45 to 45 degrees opens to the right.
    for (i in 1..2) {
        val w = r * (0.35f + i * 0.35f)
        drawArc(
            color = color,
            startAngle = -45f,
            sweepAngle = 90f,
            useCenter = false,
            topLeft = Offset(c.x + 0.1f * r - w, c.y - w),
            size = Size(w * 2, w * 2),
            style = Stroke(width = r * 0.16f, cap = StrokeCap.Round),
        )
    }
}

@Composable
fun SpeakerMark(modifier: Modifier = Modifier.size(14.dp)) {
    // The radius is 0.3 of the smaller side, so the backdrop circle fills 0.9 of it; the default
    // 14 dp size gives a circle about 12.6 dp across.
    Canvas(modifier) { drawSpeakerMark(Offset(size.width / 2, size.height / 2), size.minDimension * 0.3f) }
}

@Composable
fun Waveform(bars: List<Int>, progress: Float, modifier: Modifier = Modifier) {
    val on = MaterialTheme.colorScheme.primary
    val off = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
    Canvas(modifier) {
        // The floor of 1 prevents a division by zero; an empty list simply draws no bars.
        val n = bars.size.coerceAtLeast(1)
        val slot = size.width / n
        bars.forEachIndexed { i, level ->
            val h = (0.08f + 0.92f * level / 255f) * size.height
            // Each bar sits at the centre of its equal-width slot, and its stroke is 0.55 of the
            // slot wide, which leaves gaps between bars.
            val x = slot * i + slot / 2
            // A bar is lit when its centre fraction is at or below progress. With 48 bars and
            // progress 0.5, bar 23 (23.5/48 ≈ 0.49) is lit and bar 24 (≈ 0.51) is not. A progress
            // of 1 lights every bar.
            drawLine(
                color = if ((i + 0.5f) / n <= progress) on else off,
                start = Offset(x, (size.height - h) / 2),
                end = Offset(x, (size.height + h) / 2),
                strokeWidth = slot * 0.55f,
                cap = StrokeCap.Round,
            )
        }
    }
}

/**
 * Voice dialog. Recording is press-and-hold (up to 30 s); the waveform follows the
 * live microphone level while holding and shows the stored clip otherwise. The mic
 * permission is requested on the first hold (rationale dialog before the system
 * prompt, see [requestRecordPermission]).
 * [onReport], when given, adds a report action.
 */
@Composable
fun VoiceDialog(
    stone: Stone,
    onDismiss: () -> Unit,
    onSaved: (String) -> Unit,
    onRemove: () -> Unit,
    onReport: (() -> Unit)? = null,
) {
    val ctx = LocalContext.current
    // The recorder is built once from the application context and released in the DisposableEffect
    // below.
    val recorder = remember { StoneVoices.Recorder(ctx.applicationContext) }
    var recording by remember { mutableStateOf(false) }
    // startedAt holds the wall-clock time in milliseconds when recording began; elapsedMs is
    // measured from it.
    var startedAt by remember { mutableStateOf(0L) }
    var elapsedMs by remember { mutableStateOf(0L) }
    // The level samples live in a snapshot list, so the live waveform recomposes as each sample
    // arrives; beginRecording clears the list.
    val levels = remember { mutableStateListOf<Int>() }
    var denied by remember { mutableStateOf(false) }
    var rationale by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    var player by remember { mutableStateOf<MediaPlayer?>(null) }
    var playing by remember { mutableStateOf(false) }
    var playProgress by remember { mutableStateOf(0f) }
    // This holds the clip name only when the stone names one and its file exists; otherwise it is
    // null and the stone is treated as having no clip.
    val clipName = stone.voice?.takeIf { StoneVoices.file(ctx, it).isFile }
    // The bars are recomputed only when the clip name changes. Stored bytes are masked to 0..255.
    // With no clip or no stored wave, the waveform is 48 flat bars at level 40.
    val bars = remember(clipName) { clipName?.let { StoneVoices.wave(ctx, it)?.map { b -> b.toInt() and 0xFF } } ?: List(48) { 40 } }
    // A grant starts recording immediately; a refusal sets denied, which shows the error line
    // under the button.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) beginRecording(levels, recorder, ctx, { failed = it }, { player }, { player = it }, { playing = it }, onSaved, { recording }, { recording = it }, { startedAt = it }, { elapsedMs = it })
        else denied = true
    }

    // while recording: snapshot levels and elapsed time ~10×/s, auto-stop at the cap
    LaunchedEffect(recording) {
        // The effect restarts whenever recording flips, and it returns at once when recording is
        // false.
        if (!recording) return@LaunchedEffect
        while (true) {
            delay(100)
            // Taking one sample per 100 ms means a full 30 s clip collects about 300 samples
            // before downsampling.
            levels.add(recorder.level())
            elapsedMs = System.currentTimeMillis() - startedAt
            // The cap of 30.5 s allows half a second beyond the 30 s that the timer label can
            // show.
            if (elapsedMs >= 30_500L) {
                stopRecording(recorder, ctx, levels, onSaved, { recording }, { recording = it }, { failed = it })
            }
            // The loop reads the current state here, so it exits after the cap's stopRecording or
            // after any other stop.
            if (!recording) break
        }
    }
    // while playing: mirror the player position into the waveform progress
    LaunchedEffect(playing) {
        // playing is re-read on every pass, so the loop ends when playback completes or the player
        // is cleared.
        while (playing) {
            val p = player ?: break
            // The position is divided by a duration floored at 1 to avoid a division by zero. Any
            // exception from the player yields 0.
            playProgress = runCatching { p.currentPosition.toFloat() / p.duration.coerceAtLeast(1) }.getOrDefault(0f)
            delay(50)
        }
    }
    // Keyed on Unit, the effect is set up once; disposal releases the recorder and stops and
    // releases any player, ignoring errors.
    DisposableEffect(Unit) {
        onDispose {
            recorder.release()
            player?.let { p -> runCatching { p.stop(); p.release() } }
        }
    }

    // While the rationale is shown, the early return replaces the main dialog. Confirming closes
    // the rationale and launches the system permission prompt.
    if (rationale) {
        AlertDialog(
            onDismissRequest = { rationale = false },
            title = { Text(stringResource(R.string.voice_rationale_title)) },
            text = { Text(stringResource(R.string.voice_rationale)) },
            confirmButton = {
                TextButton(onClick = { rationale = false; launcher.launch(Manifest.permission.RECORD_AUDIO) }) {
                    Text(stringResource(R.string.voice_rationale_ok))
                }
            },
            dismissButton = { TextButton(onClick = { rationale = false }) { Text(stringResource(R.string.settings_cancel)) } },
        )
        return
    }
    // Tapping outside the dialog is ignored during recording, so a hold cannot be cut short by
    // dismissing the dialog.
    AlertDialog(
        onDismissRequest = { if (!recording) onDismiss() },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // status line: recording indicator / play state / empty state
                when {
                    recording -> {
                        Text(stringResource(R.string.voice_listening), style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
                        // The live waveform downsamples the samples gathered so far, and a
                        // progress of 1 draws every bar lit.
                        Waveform(bars = StoneVoices.downsample(levels.toList()).map { it.toInt() and 0xFF }, progress = 1f, modifier = Modifier.fillMaxWidth().height(40.dp))
                        // Seconds are truncated and capped at 30 because elapsed time can reach
                        // 30.5 s before the auto-stop.
                        Text(stringResource(R.string.voice_time, (elapsedMs / 1000).toInt().coerceAtMost(30)), style = MaterialTheme.typography.labelMedium)
                    }
                    clipName != null -> {
                        Text(stringResource(if (playing) R.string.voice_playing else R.string.voice_has), style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
                        Waveform(bars = bars, progress = if (playing) playProgress else 0f, modifier = Modifier.fillMaxWidth().height(40.dp))
                        OutlinedButton(
                            onClick = {
                                if (playing) {
                                    // Stopping playback releases the player and resets the state,
                                    // so the next press creates a fresh player.
                                    player?.let { p -> runCatching { p.stop(); p.release() } }
                                    player = null; playing = false; playProgress = 0f
                                } else {
                                    // The completion callback clears the player state. playing
                                    // becomes true only if StoneVoices.play returned a player.
                                    player = StoneVoices.play(ctx, clipName) { playing = false; playProgress = 0f; player = null }
                                    playing = player != null
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(stringResource(if (playing) R.string.voice_stop else R.string.voice_play)) }
                    }
                    else -> Text(stringResource(R.string.voice_none), style = MaterialTheme.typography.bodyMedium)
                }
                // press and hold to record (up to 30 s); release to stop
                val holdModifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(24.dp))
                    .background(if (recording) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
                    .pointerInput(Unit) {
                        // onPress suspends for the whole press: recording begins, the code waits
                        // for release or cancellation, and then recording stops. Without the
                        // permission, the press raises the rationale instead.
                        detectTapGestures(
                            onPress = {
                                if (isRecordPermissionGranted(ctx)) {
                                    // A recording begun by the permission's grant is not begun
                                    // again: this press's release stops it.
                                    if (!recording) beginRecording(levels, recorder, ctx, { failed = it }, { player }, { player = it }, { playing = it }, onSaved, { recording }, { recording = it }, { startedAt = it }, { elapsedMs = it })
                                    // If beginRecording failed, recording is still false and the
                                    // press handling ends.
                                    if (!recording) return@detectTapGestures // failed (logged in beginRecording)
                                    tryAwaitRelease()
                                    // This is a no-op if the cap or the recorder's own callback
                                    // already stopped the recording.
                                    stopRecording(recorder, ctx, levels, onSaved, { recording }, { recording = it }, { failed = it })
                                } else {
                                    requestRecordPermission(ctx, levels, recorder, { failed = it }, { player }, { player = it }, { playing = it }, onSaved, { recording }, { recording = it }, { startedAt = it }, { elapsedMs = it }, { rationale = it })
                                }
                            },
                        )
                    }
                    .padding(vertical = 14.dp)
                Box(modifier = holdModifier, contentAlignment = Alignment.Center) {
                    Text(
                        stringResource(
                            when {
                                recording -> R.string.voice_stop_rec
                                clipName != null -> R.string.voice_again
                                else -> R.string.voice_record
                            },
                        ),
                        color = if (recording) MaterialTheme.colorScheme.onError else MaterialTheme.colorScheme.onPrimary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                // The denied line stays visible until the dialog leaves composition; nothing here
                // resets it.
                if (denied) {
                    Text(stringResource(R.string.voice_denied), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                // failed is reset at the start of the next recording attempt.
                if (failed) {
                    Text(stringResource(R.string.voice_failed), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                Text(stringResource(R.string.voice_private), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, enabled = !recording) { Text(stringResource(R.string.close)) } },
        dismissButton = {
            Row {
                // The remove and report actions are hidden during recording, as is the close
                // button's action.
                if (clipName != null && !recording) TextButton(onClick = onRemove) { Text(stringResource(R.string.voice_remove)) }
                if (!recording && onReport != null) TextButton(onClick = onReport) { Text(stringResource(R.string.report)) }
            }
        },
    )
}

/** Stops the running recording and stores the clip with its downsampled waveform. */
internal fun stopRecording(
    recorder: StoneVoices.Recorder,
    ctx: Context,
    levels: MutableList<Int>,
    onSaved: (String) -> Unit,
    isRecording: () -> Boolean,
    setRecording: (Boolean) -> Unit,
    setFailed: (Boolean) -> Unit,
) {
    // This guard makes stopping idempotent. The stop can come from the release, the time cap or
    // the recorder callback, and only the first caller saves.
    if (!isRecording()) return
    // The flag is cleared before recorder.stop, so a re-entrant call returns at the guard.
    setRecording(false)
    // A null name from the recorder means no clip was kept; the failure is flagged and logged.
    val name = recorder.stop()
    if (name == null) {
        setFailed(true)
        Diagnostics.log(ctx, "voice.stop")
    } else {
        // The wave is stored under the clip's name, which is where the dialog later reads it for
        // its static bars.
        StoneVoices.saveWave(ctx, name, StoneVoices.downsample(levels.toList()))
        onSaved(name)
    }
}

/** Starts a new recording, stopping any playback first. */
private fun beginRecording(
    levels: MutableList<Int>,
    recorder: StoneVoices.Recorder,
    ctx: Context,
    setFailed: (Boolean) -> Unit,
    getPlayer: () -> MediaPlayer?,
    setPlayer: (MediaPlayer?) -> Unit,
    setPlaying: (Boolean) -> Unit,
    onSaved: (String) -> Unit,
    isRecording: () -> Boolean,
    setRecording: (Boolean) -> Unit,
    setStartedAt: (Long) -> Unit,
    setElapsedMs: (Long) -> Unit,
) {
    // The previous error and samples are cleared so the new clip's waveform starts empty.
    setFailed(false)
    levels.clear()
    // Any playback is stopped and released first, with errors ignored.
    getPlayer()?.let { p -> runCatching { p.stop(); p.release() } }
    setPlayer(null); setPlaying(false)
    // The recorder's callback runs the same stopRecording, with the same state lambdas, as the
    // release and the cap. start reports whether recording actually began.
    val ok = recorder.start { stopRecording(recorder, ctx, levels, onSaved, isRecording, setRecording, setFailed) }
    if (ok) {
        setRecording(true)
        // The start time is taken only after a successful start, and elapsed is reset so the timer
        // begins at 0.
        setStartedAt(System.currentTimeMillis())
        setElapsedMs(0L)
    } else {
        setFailed(true)
        Diagnostics.log(ctx, "voice.start")
    }
}

/**
 * This is true only when RECORD_AUDIO is currently granted.
 */
private fun isRecordPermissionGranted(ctx: Context): Boolean =
    ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

/**
 * Press-and-hold entry point: starts recording right away when the permission is
 * granted, otherwise raises the rationale dialog.
 */
internal fun requestRecordPermission(
    ctx: Context,
    levels: MutableList<Int>,
    recorder: StoneVoices.Recorder,
    setFailed: (Boolean) -> Unit,
    getPlayer: () -> MediaPlayer?,
    setPlayer: (MediaPlayer?) -> Unit,
    setPlaying: (Boolean) -> Unit,
    onSaved: (String) -> Unit,
    isRecording: () -> Boolean,
    setRecording: (Boolean) -> Unit,
    setStartedAt: (Long) -> Unit,
    setElapsedMs: (Long) -> Unit,
    setRationale: (Boolean) -> Unit,
) {
    // With the permission granted this behaves like beginRecording; otherwise it raises the
    // rationale dialog, and the system prompt comes from its confirm button.
    if (isRecordPermissionGranted(ctx)) {
        beginRecording(levels, recorder, ctx, setFailed, getPlayer, setPlayer, setPlaying, onSaved, isRecording, setRecording, setStartedAt, setElapsedMs)
    } else {
        setRationale(true)
    }
}
