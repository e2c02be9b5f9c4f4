/*
 * Shows three small games with the stone, picked with a row of chips, and keeps a running tally
 * below them. Each game is a private ColumnScope composable that holds its own remembered state
 * and reports only a result, which GamesScreen turns into an onPlayed call with a stats-changing
 * lambda and a StoneEvents constant. Stare and Hide step through phases with a LaunchedEffect
 * keyed on the phase. Stick starts stickFlight in a coroutine and passes it the same MutableState
 * holders the Canvas draws from. The tallies read the stats parameter, so they change only when
 * the caller passes new stats.
 */
package app.evravik.ui.play

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import app.evravik.R
import app.evravik.domain.model.GameStats
import app.evravik.domain.model.Stone
import app.evravik.domain.usecase.StoneEvents
import app.evravik.domain.usecase.stareBlinkAfterMs
import app.evravik.domain.usecase.stickFallsBack
import app.evravik.ui.SubScreen
import app.evravik.ui.papers.Documents
import app.evravik.ui.stone.StoneArt
import app.evravik.ui.stone.drawStone
import app.evravik.ui.stone.stoneShape
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.random.Random

/** Places the stone can hide behind in hide and seek. */
private const val HIDE_SPOTS = 3

/**
 * The games with the stone: staring contest, fetch and hide and seek, with their tallies. Each
 * round ends in [onPlayed] with the change to the stats and the event it leaves in the diary.
 */
@Composable
fun GamesScreen(
    stone: Stone,
    stats: GameStats,
    onPlayed: (change: GameStats.() -> GameStats, event: String) -> Unit,
    onBack: () -> Unit,
) {
    // rememberSaveable keeps the chosen game through activity recreation; the state inside each
    // game uses plain remember and starts over.
    var game by rememberSaveable { mutableStateOf(Game.STARE) }
    SubScreen(stringResource(R.string.games_title), onBack) {
        Text(stringResource(R.string.games_intro), style = MaterialTheme.typography.bodyMedium)
        Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Chips follow the declaration order of Game.entries, and a tap only switches the
            // selection.
            Game.entries.forEach { g ->
                FilterChip(selected = game == g, onClick = { game = g }, label = { Text(stringResource(g.title)) })
            }
        }
        // Each game keeps its own state, so switching games starts the other one afresh.
        when (game) {
            // A win adds one to staringWins and a loss adds one to staringLosses, each with its
            // own diary event.
            Game.STARE -> Stare(stone) { won ->
                if (won) onPlayed({ copy(staringWins = staringWins + 1) }, StoneEvents.STARE_WON)
                else onPlayed({ copy(staringLosses = staringLosses + 1) }, StoneEvents.STARE_LOST)
            }
            // Each call of onThrown adds one to sticksThrown, whether or not the stick falls back.
            Game.STICK -> Stick(stone) { onPlayed({ copy(sticksThrown = sticksThrown + 1) }, StoneEvents.STICK) }
            Game.HIDE -> Hide(stone) { onPlayed({ copy(hidesFound = hidesFound + 1) }, StoneEvents.HIDE) }
        }
        // The staring line shows all contests played, so 3 wins and 2 losses show 5.
        Stat(R.string.stare_stats, stats.staringWins + stats.staringLosses)
        Stat(R.string.stick_stats, stats.sticksThrown)
        Stat(R.string.hide_stats, stats.hidesFound)
    }
}

/**
 * The when covers every Game entry, so a new entry will not compile until it has a title here.
 */
private val Game.title: Int
    get() = when (this) {
        Game.STARE -> R.string.stare_title
        Game.STICK -> R.string.stick_title
        Game.HIDE -> R.string.hide_title
    }

@Composable
private fun Stat(label: Int, count: Int) {
    // The weighted label takes the spare width, which puts the count at the right edge.
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(stringResource(label), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(count.toString(), style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Staring contest: after "Ready…" and "Go!" the stone stares back and blinks after a random
 * wait; a tap on the stone before that is the owner's blink and loses.
 */
@Composable
private fun ColumnScope.Stare(stone: Stone, onResult: (won: Boolean) -> Unit) {
    val context = LocalContext.current
    // The phase starts at READY, and every path out of WON or LOST goes through COUNTDOWN again.
    var phase by remember { mutableStateOf(StarePhase.READY) }
    var blink by remember { mutableFloatStateOf(0f) }
    // Keying on phase cancels the running effect whenever the phase changes. A tap that sets LOST
    // therefore cancels the pending STARING delay, and onResult(true) never runs for that round.
    LaunchedEffect(phase) {
        when (phase) {
            // After 1500 ms of the countdown the staring phase begins, and from then on the stone
            // can be tapped.
            StarePhase.COUNTDOWN -> { delay(1500); phase = StarePhase.STARING }
            StarePhase.STARING -> {
                delay(stareBlinkAfterMs())
                // The result is reported before the phase moves to WON, and the new phase starts
                // the blink effect.
                onResult(true)
                phase = StarePhase.WON
            }
            // The stone's blink: shut for a moment, then open again.
            StarePhase.WON -> { blink = 1f; delay(250); blink = 0f }
            else -> {}
        }
    }
    // The shape is rebuilt only when the seed or kind changes, not on every blink frame.
    val shape = remember(stone.seed, stone.kind) { stoneShape(stone.seed, stone.kind) }
    Text(stringResource(R.string.stare_desc), style = MaterialTheme.typography.bodyMedium)
    Canvas(
        Modifier.fillMaxWidth().weight(1f).clickable(enabled = phase == StarePhase.STARING) {
            onResult(false)
            phase = StarePhase.LOST
        },
    ) { drawStone(shape, stone.wornEye, false, blink = blink) }
    // READY maps to null, so no headline shows before the first start.
    when (phase) {
        StarePhase.READY -> null
        StarePhase.COUNTDOWN -> R.string.stare_ready
        StarePhase.STARING -> R.string.stare_go
        StarePhase.WON -> R.string.stare_won
        StarePhase.LOST -> R.string.stare_blinked_me
    }?.let { Text(stringResource(it), style = MaterialTheme.typography.titleMedium) }
    if (phase == StarePhase.LOST) Text(stringResource(R.string.stare_lost), style = MaterialTheme.typography.bodyMedium)
    when (phase) {
        // Start and again both go to COUNTDOWN, so the start button appears only before the first
        // contest.
        StarePhase.READY -> Button(onClick = { phase = StarePhase.COUNTDOWN }, Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.stare_start))
        }
        StarePhase.WON, StarePhase.LOST -> {
            Button(onClick = { phase = StarePhase.COUNTDOWN }, Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.games_again))
            }
            // Only a lost contest has a line to share.
            if (phase == StarePhase.LOST) {
                // The strings are read during composition because stringResource cannot be called
                // inside onClick. The image itself is built only when the button is tapped.
                val headline = stringResource(R.string.stare_title)
                val line = stringResource(R.string.stare_share_text)
                OutlinedButton(
                    onClick = { Documents.share(context, Documents.gameImage(context, stone, headline, line), "image/png", line) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.games_share)) }
            }
        }
        else -> {}
    }
}

/** Where a stick that falls back lands: on top of the stone, which sits low in the middle. */
internal fun stickStoneTop(area: MutableState<Size>): Offset =
    Offset(area.value.width * 0.5f, area.value.height * 0.6f)

/** Where the stick lies before a throw: on the ground to the left of the stone. */
internal fun stickHome(area: MutableState<Size>): Offset =
    Offset(area.value.width * 0.2f, area.value.height * 0.9f)

/**
 * Fetch: a swipe throws the stick with the swipe's speed. The stone stays where it is; now and then
 * the stick falls back onto it.
 */
@Composable
private fun ColumnScope.Stick(stone: Stone, onThrown: () -> Unit) {
    // This scope belongs to the composition, so the flight coroutine is cancelled when Stick
    // leaves the screen, for example on a switch to another game.
    val scope = rememberCoroutineScope()
    // The area stays Size.Zero until the Canvas is first laid out, and the home and stone-top
    // points are computed from it.
    val area = remember { mutableStateOf(Size.Zero) }
    val pos = remember { mutableStateOf(Offset.Zero) }
    val vel = remember { mutableStateOf(Offset.Zero) }
    val angle = remember { mutableStateOf(-20f) }
    val spin = remember { mutableStateOf(0f) }
    val flying = remember { mutableStateOf(false) }
    val fallBack = remember { mutableStateOf(false) }
    // Null shows stick_hint.
    val message = remember { mutableStateOf<Int?>(null) }
    val shape = remember(stone.seed, stone.kind) { stoneShape(stone.seed, stone.kind) }
    val wood = Color(0xFF8B5A2B)
    Text(stringResource(R.string.stick_desc), style = MaterialTheme.typography.bodyMedium)
    Canvas(
        Modifier
            .fillMaxWidth()
            .weight(1f)
            .onSizeChanged {
                // A resize moves a resting stick back home, but a stick in flight keeps its
                // position. For a 400×300 area, home is (80, 270).
                area.value = it.toSize()
                if (!flying.value) pos.value = stickHome(area)
            }
            .pointerInput(Unit) {
                // The pointerInput is keyed on Unit and never restarts, so the handlers read the
                // state holders each time instead of values captured at the start.
                val tracker = VelocityTracker()
                detectDragGestures(
                    onDragStart = { tracker.resetTracking() },
                    onDrag = { change, _ -> tracker.addPosition(change.uptimeMillis, change.position) },
                    onDragEnd = {
                        if (!flying.value) {
                            // The velocity is in pixels per second from the tracked drag points,
                            // and only the last drag's points count because onDragStart resets the
                            // tracker.
                            val v = tracker.calculateVelocity()
                            // Each throw starts from the home point, wherever the swipe was made.
                            pos.value = stickHome(area)
                            vel.value = Offset(v.x, v.y)
                            // nextFloat is in [0, 1), so the spin falls in [-720, 720) degrees.
                            spin.value = (Random.nextFloat() - 0.5f) * 1440f
                            fallBack.value = stickFallsBack()
                            message.value = null
                            // flying is set before the launch, so a second swipe during the flight
                            // is ignored by the check above.
                            flying.value = true
                            scope.launch { stickFlight(flying, onThrown, scope, vel, pos, angle, spin, area, fallBack, message) }
                        }
                    },
                )
            },
    ) {
        // The stone sits low in the middle, its top near stickStoneTop.
        inset(size.width * 0.2f, size.height * 0.55f, size.width * 0.2f, 0f) {
            // The stone fills a box from 20% to 80% of the width and from 55% of the height to the
            // bottom. For 400×300 that is x 80–320 and y 165–300, which holds the stickStoneTop
            // point (200, 180).
            drawStone(shape, stone.wornEye, false)
        }
        // The stick is a 90 px line with a 12 px round-capped stroke, turned by angle degrees
        // around its own centre.
        rotate(angle.value, pos.value) {
            drawLine(wood, pos.value - Offset(45f, 0f), pos.value + Offset(45f, 0f), strokeWidth = 12f, cap = StrokeCap.Round)
        }
    }
    Text(stringResource(message.value ?: R.string.stick_hint), style = MaterialTheme.typography.titleMedium)
}

/**
 * Hide and seek: the owner counts while the stone hides behind one of the boxes, then opens boxes
 * until it is found.
 */
@Composable
private fun ColumnScope.Hide(stone: Stone, onFound: () -> Unit) {
    var phase by remember { mutableStateOf(HidePhase.READY) }
    var count by remember { mutableIntStateOf(0) }
    var spot by remember { mutableIntStateOf(0) }
    // A state list, so opening a box recomposes the row with its new colour.
    val opened = remember { mutableStateListOf<Int>() }
    LaunchedEffect(phase) {
        if (phase == HidePhase.COUNTING) {
            // The spot is 0, 1 or 2, and the boxes opened last round are cleared before the count.
            spot = Random.nextInt(HIDE_SPOTS)
            opened.clear()
            // The counter shows 3, 2 and 1 for one second each, then drops to 0, which starts the
            // seeking.
            for (n in 3 downTo 1) { count = n; delay(1000) }
            count = 0
        }
    }
    // Seeking happens within COUNTING once the count has reached 0; no separate phase exists for
    // it.
    val seeking = phase == HidePhase.COUNTING && count == 0
    Text(stringResource(R.string.hide_desc), style = MaterialTheme.typography.bodyMedium)
    // The stone is shown openly only before the first game; after that the boxes take its place.
    if (phase == HidePhase.READY) {
        StoneArt(stone.seed, stone.wornEye, Modifier.fillMaxWidth().weight(1f), kind = stone.kind)
    } else {
        Row(Modifier.fillMaxWidth().weight(1f)) {
            repeat(HIDE_SPOTS) { i ->
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .padding(6.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(
                            if (i in opened) MaterialTheme.colorScheme.surface
                            else MaterialTheme.colorScheme.surfaceVariant,
                        )
                        .clickable(enabled = seeking && i !in opened) {
                            // An opened box gets the surface colour, and a wrong box stays opened
                            // until the next round clears the list.
                            opened += i
                            if (i == spot) {
                                // onFound runs before the phase changes, once per round, because
                                // the found box is then disabled.
                                onFound()
                                phase = HidePhase.FOUND
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The stone appears only in the found box, and only after it is found.
                    if (phase == HidePhase.FOUND && i == spot) {
                        StoneArt(stone.seed, stone.wornEye, Modifier.fillMaxSize(), kind = stone.kind)
                    }
                }
            }
        }
    }
    // The text is empty while seeking and during READY, where count is still 0.
    Text(
        when {
            phase == HidePhase.FOUND -> stringResource(R.string.hide_found)
            count > 0 -> stringResource(R.string.hide_counting) + " " + count
            else -> ""
        },
        style = MaterialTheme.typography.titleMedium,
    )
    when (phase) {
        HidePhase.READY -> Button(onClick = { phase = HidePhase.COUNTING }, Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.hide_start))
        }
        // Going from FOUND back to COUNTING restarts the effect, which picks a new spot and clears
        // the opened boxes.
        HidePhase.FOUND -> Button(onClick = { phase = HidePhase.COUNTING }, Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.games_again))
        }
        else -> {}
    }
}
