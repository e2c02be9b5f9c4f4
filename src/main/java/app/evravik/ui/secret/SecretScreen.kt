/*
 * Shows one stone's secret. It loads the secret from the backend, then shows either the answer
 * lock with its hints or the solved view, and keeps the reminder alarm state in step. SecretScreen
 * owns the loaded secret and a reload counter, and bumping the counter re-runs the load. A correct
 * answer or a request for the next secret refreshes the screen that way. A wrong answer only
 * copies the new lockout time into the held secret. The solved view plays its reveal animation
 * only when the solve happened while this screen was shown.
 */
package app.evravik.ui.secret

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.evravik.R
import app.evravik.data.remote.Api
import app.evravik.domain.model.Stone
import app.evravik.notify.SecretAlarm
import app.evravik.notify.StoneCalls
import app.evravik.ui.FootnotedText
import app.evravik.ui.SubScreen
import app.evravik.ui.dice.SayingStones
import app.evravik.ui.stone.StoneView
import java.text.DateFormat
import kotlinx.coroutines.launch

/**
 * A null backend shows the offline text at once and never loads. onChanged runs only after a
 * successful solve. With askNotifications false the permission dialog never opens, but the load
 * effect can still plan an alarm when notifications are already allowed.
 */
@Composable
fun SecretScreen(
    stone: Stone,
    backend: SecretBackend?,
    onBack: () -> Unit,
    onChanged: () -> Unit = {},
    askNotifications: Boolean = true,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Null covers both "still loading" and "load failed"; failed tells the two apart.
    var secret by remember { mutableStateOf<Api.Secret?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Counter used only as the load effect's key, so every increment triggers a fresh load. The
    // old secret stays on screen until the new one arrives, because it is not cleared first.
    val reloadState = remember { mutableIntStateOf(0) }
    var reload by reloadState
    // Set only by a successful solve in this screen, so a secret that was already solved when the
    // screen opened is shown without the reveal animation.
    var justSolved by remember { mutableStateOf(false) }
    var askPermission by remember { mutableStateOf(false) }

    // Runs on first composition and again after each reload increment.
    LaunchedEffect(reload) {
        if (backend == null) { failed = true; return@LaunchedEffect }
        // Any exception from load ends in the failed branch instead of crashing the screen.
        runCatching { backend.load() }
            .onSuccess { loaded ->
                secret = loaded
                failed = false
                // Vyřešené už žádný alarm nepotřebuje; u otevřeného naplánujeme
                // další, pokud smíme upozorňovat.
                SecretAlarm.remember(context, stone.id, loaded.arrivedAt)
                SecretAlarm.markSeen(context, stone.id, loaded.day)
                // An alarm is planned only when notifications are allowed and either shouldAsk is
                // false or the API level is below 33. For example, on API 34 with shouldAsk still
                // true, planning is left to the permission dialog.
                if (loaded.state != "open") SecretAlarm.markSolved(context, stone.id)
                else if (
                    StoneCalls.canNotify(context) &&
                    (!SecretAlarm.shouldAsk(context) || Build.VERSION.SDK_INT < 33)
                ) SecretAlarm.plan(context)
            }
            .onFailure { failed = true }
    }

    // Povolení k opoměnkám se ptáme až ve chvíli, kdy je tajemství otevřené.
    LaunchedEffect(secret?.state) {
        // Keyed on the state string, so this runs when the state first becomes "open" after
        // loading. It does not run again on reloads that keep the same state.
        if (askNotifications && secret?.state == "open" && SecretAlarm.shouldAsk(context)) {
            askPermission = true
        }
    }
    // Registered on every composition so it can be launched from the dialog. A denied request does
    // nothing more, because markAsked was already called when the dialog closed.
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> if (granted) SecretAlarm.plan(context) }

    // Every way out of the dialog clears the flag and calls markAsked, whether by confirm, decline
    // or dismiss.
    if (askPermission) {
        AlertDialog(
            onDismissRequest = {
                askPermission = false
                SecretAlarm.markAsked(context)
            },
            confirmButton = {
                TextButton(onClick = {
                    askPermission = false
                    SecretAlarm.markAsked(context)
                    if (Build.VERSION.SDK_INT >= 33) {
                        // POST_NOTIFICATIONS needs a runtime request only from API 33. Older
                        // versions go straight to planning.
                        permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else SecretAlarm.plan(context)
                }) { Text("Povolit opoměnky") }
            },
            dismissButton = {
                TextButton(onClick = {
                    askPermission = false
                    SecretAlarm.markAsked(context)
                }) { Text("Ne, nechci") }
            },
            title = { Text("Upozornit vás na další kroky?") },
            text = {
                Text("Nixstei je vizitka — nic sama neodesílá. Tato upozornění vás jen " +
                    "pošťouchnou ve chvíli, kdy na něco čeká právě vaše rozhodnutí: " +
                    "další hint, možnost požádat o další tajemství a návrat " +
                    "nezpracovaných tajemství. Můžete je kdykoli vypnout v nastavení " +
                    "systému.")
            },
        )
    }

    SubScreen(
        title = stringResource(R.string.secret_title),
        onBack = onBack,
    ) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Matches on a local copy so the open and solved branches get a non-null secret.
            when (val current = secret) {
                // With no secret, failed shows the offline text; otherwise an ellipsis stands in
                // while loading.
                null -> if (failed) {
                    Text(
                        stringResource(R.string.login_offline),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else Text("…")

                else -> if (current.state == "open") {
                    // The !! holds because a secret is only set after a load, and a load needs a
                    // non-null backend. A solved result reloads the secret; a wrong one keeps the
                    // secret and updates only its lockout.
                    OpenSecret(stone, current, backend!!) { res ->
                        if (res.solved) {
                            justSolved = true
                            SecretAlarm.markSolved(context, stone.id)
                            onChanged()
                            reload++
                        } else {
                            // copy keeps the hints and answer type and replaces only lockedUntil,
                            // so the wait notice shows without a reload.
                            secret = current.copy(lockedUntil = res.lockedUntil)
                        }
                    }
                } else {
                    SolvedSecret(stone, current, justSolved) {
                        scope.launch {
                            // reload is incremented only after a successful request, inside the
                            // same coroutine.
                            requestSecretMail(backend, context, stone, reloadState)
                        }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** Nevyřešené tajemství: nápovědy a zámek pro odpověď. */
@Composable
private fun OpenSecret(
    stone: Stone,
    secret: Api.Secret,
    backend: SecretBackend,
    onSolved: (Api.SolveRes) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    Card(
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StoneView(stone, Modifier.width(90.dp).height(70.dp), false)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(
                    stringResource(R.string.secret_arrival_title),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    stringResource(R.string.secret_arrival_text),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }

    Text(
        stringResource(R.string.secret_day, secret.day),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
    )

    // Hints are shown in the order the secret lists them.
    for (hint in secret.hints) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(
                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f),
                )
                .padding(12.dp),
        ) {
            Text(
                stringResource(R.string.secret_hint_label, hint.day),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            FootnotedText(hint.text, style = MaterialTheme.typography.bodyLarge.copy(
                fontFamily = FontFamily.Serif,
            ))
        }
    }

    // Only whether nextHintAt is present matters here; its value is not shown.
    if (secret.nextHintAt != null) {
        Text(
            stringResource(R.string.secret_next_hint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
    // "word" selects the text lock; any other answer value uses the four-digit lock.
    Text(
        stringResource(
            if (secret.answer == "word") R.string.secret_lock_word else R.string.secret_lock_code,
        ),
        style = MaterialTheme.typography.titleMedium,
    )

    // Digits and word use rememberSaveable, so they survive configuration changes. Message and
    // busy use plain remember and reset. The digit lock starts at 0000.
    var digits by rememberSaveable { mutableStateOf(listOf(0, 0, 0, 0)) }
    var word by rememberSaveable { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    if (secret.answer == "word") {
        OutlinedTextField(
            value = word,
            onValueChange = { word = it.take(40) },
            label = { Text(stringResource(R.string.secret_word_label)) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
    } else {
        NumberLock(digits, onChange = { digits = it })
    }

    // A lockout time in the past counts as no lockout. The check uses the clock only when this
    // composable recomposes.
    val lockedUntil = secret.lockedUntil?.takeIf { it > System.currentTimeMillis() }
    // For example, the digit lock with no lockout and not busy is enabled even at 0000. The word
    // lock also needs non-blank text.
    val canUnlock = !busy && lockedUntil == null &&
        (secret.answer != "word" || word.isNotBlank())

    Button(
        onClick = {
            busy = true
            scope.launch {
                // Digits are joined with no separator, so [1, 0, 4, 9] is sent as "1049".
                runCatching {
                    backend.solve(
                        if (secret.answer == "word") word else digits.joinToString(""),
                    )
                }.onSuccess { res ->
                    onSolved(res)
                    if (!res.solved) message = context.getString(R.string.secret_wrong)
                }.onFailure {
                    // Every failure of the call shows the same offline message.
                    message = context.getString(R.string.login_offline)
                }
                // Reached after either branch, so the button is enabled again once the call
                // finishes.
                busy = false
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = canUnlock,
    ) { Text(stringResource(R.string.secret_unlock)) }

    if (lockedUntil != null) {
        // Short time of day in the device locale.
        val time = DateFormat.getTimeInstance(DateFormat.SHORT)
            .format(java.util.Date(lockedUntil))
        Text(
            stringResource(R.string.secret_wait, time),
            style = MaterialTheme.typography.bodySmall,
        )
    }

    message?.let {
        Text(it, style = MaterialTheme.typography.bodyMedium)
    }

    Text(
        stringResource(R.string.secret_locked_info),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Keeps no state of its own. Each tap builds a new list and hands it to onChange without changing
 * the given one. The number of columns follows the list's size.
 */
@Composable
fun NumberLock(digits: List<Int>, onChange: (List<Int>) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        digits.forEachIndexed { index, digit ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Up wraps 9 to 0.
                TextButton(onClick = {
                    onChange(digits.toMutableList().also { it[index] = (digit + 1) % 10 })
                }) { Text("▲", fontSize = 20.sp) }

                // Klepnutí na váleček přičte jedničku stejně jako šipka nahoru.
                Box(
                    modifier = Modifier
                        .size(width = 68.dp, height = 64.dp)
                        .semantics {
                            // One-based position plus current digit, for example "2: 7" for the
                            // second column showing 7.
                            contentDescription = "${index + 1}: $digit"
                        }
                        .clickable {
                            onChange(digits.toMutableList().also {
                                it[index] = (digit + 1) % 10
                            })
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Canvas(Modifier.fillMaxSize()) {
                        // Positions cycle through three drawings: indexes 0, 1, 2, 3 draw 0, 1, 2,
                        // 0.
                        with(SayingStones) { drawSayingStone(index % 3) }
                    }
                    Text(
                        "$digit",
                        fontSize = 30.sp,
                        fontFamily = FontFamily.Serif,
                        color = Color(0xFF2A2B2E),
                        modifier = Modifier.padding(bottom = 6.dp),
                    )
                }

                // Adding 9 modulo 10 steps down one without a negative remainder: 0 becomes 9, and
                // 5 becomes 4.
                TextButton(onClick = {
                    onChange(digits.toMutableList().also { it[index] = (digit + 9) % 10 })
                }) { Text("▼", fontSize = 20.sp) }
            }
        }
    }
}

/** Odhalení obsahu: při [play] obsah vyskočí a postupně se zjeví. */
@Composable
fun SecretReveal(
    play: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Start values are fixed on first composition. If play is false at first, content is fully
    // visible. A later switch to true then only bumps the scale, since alpha is already 1.
    val scale = remember { Animatable(if (play) 0.4f else 1f) }
    val alpha = remember { Animatable(if (play) 0f else 1f) }
    LaunchedEffect(play) {
        if (play) {
            // Scale runs in a child coroutine so it overlaps the 900 ms fade. It springs to 1.08
            // and then settles to 1 over 280 ms.
            launch {
                scale.animateTo(
                    1.08f,
                    SpringSpec(dampingRatio = 0.6f, stiffness = Spring.StiffnessLow),
                )
                scale.animateTo(1f, tween(280))
            }
            alpha.animateTo(1f, tween(900))
        }
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .graphicsLayer {
                scaleX = scale.value
                scaleY = scale.value
                this.alpha = alpha.value
            },
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}

/** U vyřešeného tajemství lze už jen požádat o další. */
@Composable
private fun SolvedSecret(
    stone: Stone,
    secret: Api.Secret,
    play: Boolean,
    onRequestNext: () -> Unit,
) {
    // Only the stone, title and date take part in the reveal; the message and the next-secret
    // section appear at once.
    SecretReveal(play = play) {
        StoneView(stone, Modifier.fillMaxWidth(0.6f).height(130.dp), false)
        Text(
            stringResource(R.string.secret_solved_title),
            style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center,
        )
        // The solve date appears only when solvedAt is set, formatted as a long date in the device
        // locale.
        secret.solvedAt?.let {
            Text(
                stringResource(
                    R.string.secret_solved_on,
                    DateFormat.getDateInstance(DateFormat.LONG).format(java.util.Date(it)),
                ),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    secret.message?.let {
        Card(
            colors = CardDefaults.cardColors(
                containerColor = Color(0xFFF3E6CB),
            ),
        ) {
            FootnotedText(
                text = it,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontFamily = FontFamily.Serif,
                    lineHeight = 26.sp,
                ),
                modifier = Modifier.padding(18.dp),
                color = Color(0xFF2A2B2E),
            )
        }
    }

    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
    // "ready" shows only a note with no button. "requested" swaps both the text and the button
    // label. Any other value shows the default request.
    if (secret.next == "ready") {
        Text(
            stringResource(R.string.secret_next_ready),
            style = MaterialTheme.typography.bodyMedium,
        )
    } else {
        Text(
            stringResource(R.string.secret_next_title),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            stringResource(
                if (secret.next == "requested") R.string.secret_next_requested
                else R.string.secret_next_info,
            ),
            style = MaterialTheme.typography.bodyMedium,
        )
        OutlinedButton(
            onClick = onRequestNext,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                stringResource(
                    if (secret.next == "requested") R.string.secret_next_again
                    else R.string.secret_next_button,
                ),
            )
        }
    }

    if (secret.hints.isNotEmpty()) {
        // Starts collapsed. The flag is forgotten if the hints list becomes empty and this branch
        // leaves composition.
        var showHints by remember { mutableStateOf(false) }
        TextButton(onClick = { showHints = !showHints }) {
            Text(stringResource(R.string.secret_solved_all_hints))
        }
        if (showHints) {
            for (hint in secret.hints) {
                // Each hint is prefixed with its day number, for example "3. text".
                Text(
                    "${hint.day}. ${hint.text}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
