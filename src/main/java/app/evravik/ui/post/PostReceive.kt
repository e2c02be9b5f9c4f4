/*
 * Renders a received post and two small dialogs around it, driven by PostReceiveState.
 * PostReceiveScreen asks the state to load when the code changes. It then shows a spinner, an
 * error with retry and close, or the post. Keep, reply and close go out through callbacks, while
 * report and unlock run as suspend calls in a scope tied to the composition. A locked post goes to
 * LockedPost, which holds the typed word or the four digits and re-reads the state's remaining
 * wait once a second. PostCodeDialog pulls a code out of free text and only lets it be opened once
 * one is found.
 */
package app.evravik.ui.post

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.evravik.R
import app.evravik.data.remote.Api
import app.evravik.domain.usecase.PostCodes
import app.evravik.ui.dice.DiceStone
import app.evravik.ui.ScreenPadding
import app.evravik.ui.secret.NumberLock
import app.evravik.ui.secret.SecretReveal
import app.evravik.ui.stone.CharacterCard
import app.evravik.ui.stone.KindAgeLines
import app.evravik.ui.stone.LiveStone
import app.evravik.ui.stone.StoneArt
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * One received post: the stone, who sent it, the message lines, and the keep, reply and report
 * actions. State is [PostReceiveState].
 */
@Composable
fun PostReceiveScreen(
    state: PostReceiveState,
    onKeep: () -> Unit,
    onReply: () -> Unit,
    onClose: () -> Unit,
    keeping: Boolean = false,
    errorRes: Int? = null,
    // false renders the stone still instead of animated.
    animate: Boolean = true,
) {
    // Launched work is cancelled when this screen leaves composition, so a retry or report still
    // running is dropped on close.
    val scope = rememberCoroutineScope()
    // Plain remember, not rememberSaveable: an open report confirmation does not survive activity
    // recreation.
    var askReport by remember { mutableStateOf(false) }

    // Keyed on the code: a new code loads its post, unless one is already there.
    LaunchedEffect(state.code) { if (state.post == null) state.load() }
    // System back closes the screen.
    BackHandler(onBack = onClose)
    // The whole screen scrolls as one column, and safeDrawingPadding keeps it clear of system bars
    // and cutouts.
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState())
            .padding(horizontal = ScreenPadding, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Placed at the start, overriding the column's centring, and it calls the same onClose as
        // system back.
        TextButton(onClick = onClose, modifier = Modifier.align(Alignment.Start)) { Text("← " + stringResource(R.string.post_cancel)) }

        // Loading, failed, or the post itself.
        val post = state.post
        // The spinner needs both no post and loading. A post already shown stays visible while a
        // new load runs.
        if (post == null && state.loading) {
            Spacer(Modifier.height(96.dp))
            CircularProgressIndicator()
            Text(stringResource(R.string.post_loading), style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else if (post == null) {
            Spacer(Modifier.height(64.dp))
            // state.error is a string resource id. When it is null, the gone text is shown.
            Text(stringResource(state.error ?: R.string.post_gone), style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
            // A post that is gone cannot be retried.
            if (state.error != R.string.post_gone) TextButton(onClick = { scope.launch { state.load() } }) { Text(stringResource(R.string.trade_retry)) }
            // Close is always offered here, whether or not retry is.
            OutlinedButton(onClick = onClose) { Text(stringResource(R.string.post_close)) }
        } else {
        Text(stringResource(R.string.post_receive_label), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
        Text(stringResource(R.string.post_receive_title), style = MaterialTheme.typography.headlineMedium, textAlign = TextAlign.Center)
        // A null or blank sender hides the "from" line entirely.
        val sender = post.sender?.takeIf { it.isNotBlank() }
        if (sender != null) Text(stringResource(R.string.post_receive_from, sender), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)

        // The stone: animated, or still when animate is off.
        Box(Modifier.fillMaxWidth().height(210.dp), contentAlignment = Alignment.TopStart) {
            // Both variants are drawn from the same seed, eye and kind of the post.
            if (animate) LiveStone(post.seed, post.eye, Modifier.fillMaxSize(), kind = post.kind)
            else StoneArt(post.seed, post.eye, Modifier.fillMaxSize(), kind = post.kind)
        }
        // Name, kind and character below the stone.
        Text(post.name, style = MaterialTheme.typography.displaySmall, textAlign = TextAlign.Center)
        KindAgeLines(post.kind)
        CharacterCard(post.kind, Modifier.fillMaxWidth(), textAlign = TextAlign.Center)

        // The lock comes from the state, not from the post, so solving it flips this branch
        // without reloading the post.
        if (state.locked) {
            // The message stays behind the lock until it is solved.
            LockedPost(state, post, animate = animate)
        } else {
            // The solved heading appears only while justUnlocked is set. A post that arrives
            // already unlocked shows just its lines.
            SecretReveal(state.justUnlocked, Modifier.fillMaxWidth()) {
        if (state.justUnlocked) {
            Text(
                stringResource(R.string.lock_solved_title),
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.primary,
            )
            Text(
                stringResource(R.string.lock_solved_text),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(bottom = 8.dp),
                )
            }
        // The lines are left-aligned inside the otherwise centred screen.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) { PostLines(post.lines) }
            }
        }

        Spacer(Modifier.height(4.dp))
        // Order matters: claimed is checked before locked, so a claimed post never shows the lock
        // notice or the keep button.
        if (post.claimed) {
            Text(stringResource(R.string.post_claimed), style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
        } else if (state.locked) {
            // The lock has to be solved before the post can be kept.
            Text("🔒 " + stringResource(R.string.lock_keep_first), style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            // errorRes comes from the caller and only shows in the keepable branch, directly above
            // the button.
            if (errorRes != null) Text(stringResource(errorRes), color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
            // Disabled while keeping, which blocks a second keep; the 24dp spinner takes the
            // label's place.
            Button(onClick = onKeep, modifier = Modifier.fillMaxWidth().height(56.dp), enabled = !keeping) {
                if (keeping) CircularProgressIndicator(Modifier.height(24.dp))
                else Text(stringResource(R.string.post_keep), style = MaterialTheme.typography.titleMedium)
            }
            Text(
                stringResource(R.string.post_keep_hint),
                style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Reply is offered in every post state, including locked and already claimed.
        OutlinedButton(onClick = onReply, modifier = Modifier.fillMaxWidth().height(52.dp)) { Text("↩ " + stringResource(R.string.post_reply)) }
        // Once state.reported is true, the report action is replaced by a note and cannot be
        // triggered again.
        if (state.reported) Text(stringResource(R.string.post_reported), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        else TextButton(onClick = { askReport = true }) { Text(stringResource(R.string.post_report)) }
        }
        // Outside the branches, so the loading and error views also get this bottom space.
        Spacer(Modifier.height(16.dp))
    }

    // Drawn outside the column so it overlays the screen. Confirm closes the dialog first, then
    // starts state.report() in the screen's scope.
    if (askReport) {
        AlertDialog(
            onDismissRequest = { askReport = false },
            text = { Text(stringResource(R.string.post_report_confirm)) },
            confirmButton = { TextButton(onClick = { askReport = false; scope.launch { state.report() } }) { Text(stringResource(R.string.post_report)) } },
            dismissButton = { TextButton(onClick = { askReport = false }) { Text(stringResource(R.string.post_cancel)) } },
        )
    }
}

/** The message itself: three or more lines show the first three as DiceStones, fewer read as quoted text. */
@Composable
private fun PostLines(lines: List<String>) {
    // At most three lines are shown. With five lines, only indices 0, 1 and 2 become DiceStones
    // and the rest are dropped.
    if (lines.size >= 3) {
        // Each DiceStone gets its index and the line, passed twice, with fixed 0 and null for the
        // other arguments.
        lines.take(3).forEachIndexed { i, line -> DiceStone(i, line, 0, line, null) }
    } else if (lines.isNotEmpty()) {
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
            Text(
                "„" + lines.joinToString(" ") + "“",
                Modifier.padding(20.dp), style = MaterialTheme.typography.headlineSmall, fontFamily = FontFamily.Serif, textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * A locked post: the message stays behind the sender's lock (a word or a number code) until it is
 * solved. Shows the hint, the input, the remaining wait and the attempts left.
 */
@Composable
private fun LockedPost(state: PostReceiveState, view: Api.PostView, animate: Boolean) {
    // Own scope for the unlock call, cancelled if the lock leaves composition.
    val scope = rememberCoroutineScope()
    // Any lockType other than "word", including null, is handled as a number code.
    val word = view.lockType == "word"
    // Saveable, so the entered digits survive recreation. Starting at 0000 means the solution is
    // never blank for a number lock.
    var digits by rememberSaveable { mutableStateOf(listOf(0, 0, 0, 0)) }
    // Saveable like the digits; empty at start, so the unlock button starts disabled for word
    // locks.
    var guess by rememberSaveable { mutableStateOf("") }
    // Ticks once a second while a wait is running; only when animated, otherwise the wait is
    // read once.
    var tick by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Restarts when retryUntil or animate changes. The loop bumps tick every second, and the last
    // bump after the wait ends makes wait read 0 and re-enables unlock.
    LaunchedEffect(state.retryUntil, animate) {
        if (!animate) return@LaunchedEffect
        while (state.waitSeconds() > 0) { delay(1000); tick = System.currentTimeMillis() }
        tick = System.currentTimeMillis()
    }
    // Reading tick here is what recomposes this lock each second. maxOf keeps the wall clock in
    // use if tick is stale. Without animation the no-argument call is read once per composition.
    val wait = if (animate) state.waitSeconds(maxOf(tick, System.currentTimeMillis())) else state.waitSeconds()

    // Translucent variant of the surface colour, so the lock panel stands apart from the page.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("🔒", fontSize = 40.sp)
            Text(stringResource(R.string.lock_locked_title), style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
            Text(
                stringResource(if (word) R.string.lock_locked_word else R.string.lock_locked_code),
                style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The hint line is only shown when the view carries one.
            view.hintText?.let { hint ->
                Text(stringResource(R.string.lock_hint, hint), style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center, fontFamily = FontFamily.Serif, color = MaterialTheme.colorScheme.primary)
            }

            if (word) {
                // Pasted newlines are stripped, since singleLine alone does not remove them, and
                // the guess is capped at 40 characters.
                OutlinedTextField(
                    value = guess, onValueChange = { guess = it.replace("\n", "").take(40) },
                    label = { Text(stringResource(R.string.lock_word_field)) },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
            } else {
                // NumberLock reports a whole new list, which replaces digits.
                NumberLock(digits, { digits = it })
            }

            // Recomputed on every composition. Digits 1, 2, 3, 4 give "1234"; a word guess is sent
            // exactly as typed.
            val solution = if (word) guess else digits.joinToString("")
            // Enabled only when no unlock is running, no wait is left and something was entered.
            Button(
                onClick = { scope.launch { lockedPostUnlock(state, solution) } },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !state.unlocking && wait == 0L && solution.isNotBlank(),
            ) { LockedPostButtonContent(state) }

            // unlockError is a string resource id, shown under the button until the state clears
            // it.
            state.unlockError?.let {
                Text(stringResource(it), textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.error)
            }
            // For example, wait 125 gives 125 / 60 = 2 and 125 % 60 = 5, shown as "2:05".
            // Locale.ROOT keeps the digits ASCII.
            if (wait > 0) {
                // Remaining wait as m:ss.
                Text(stringResource(R.string.lock_wait, "%d:%02d".format(Locale.ROOT, wait / 60, wait % 60)), style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
            } else state.attemptsLeft?.takeIf { it > 0 }?.let {
                // Only shown when no wait is running and attemptsLeft is above zero; null or 0
                // shows nothing. The count also fills the format argument.
                Text(pluralStringResource(R.plurals.lock_attempts_left, it, it), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * Enter a post code by hand. [PostCodes.find] picks the code out of the text; [onOpen] gets the
 * code found.
 */
@Composable
fun PostCodeDialog(onOpen: (String) -> Unit, onDismiss: () -> Unit) {
    // Lost on recreation, since it uses plain remember. The code is searched again from the whole
    // text on every keystroke.
    var text by remember { mutableStateOf("") }
    // A null result means no code was found, which keeps the open button disabled.
    val code = PostCodes.find(text)
    // Opening does not close the dialog by itself; onOpen receives only the found code, not the
    // raw text.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.post_code_title)) },
        text = {
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                Text(stringResource(R.string.post_code_hint), style = MaterialTheme.typography.bodyMedium)
                // Input is capped at 300 characters, and the keyboard is asked for capitals.
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it.take(300) },
                    label = { Text(stringResource(R.string.post_code_field)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { code?.let(onOpen) }, enabled = code != null) { Text(stringResource(R.string.post_code_open)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.post_cancel)) } },
    )
}

/** Welcome dialog for a received stone, naming the sender when there is one. */
@Composable
fun PostWelcomeDialog(stoneName: String, sender: String?, onDismiss: () -> Unit) {
    // Tapping outside and pressing OK both go to the same onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.post_welcome_title)) },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.post_welcome_ok)) } },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text(stringResource(R.string.post_welcome_text, stoneName), style = MaterialTheme.typography.bodyLarge)
                // A blank sender counts as none, and the "from" line is left out.
                val who = sender?.takeIf { it.isNotBlank() }
                if (who != null) Text(stringResource(R.string.post_welcome_from, who), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
            }
        },
    )
}
