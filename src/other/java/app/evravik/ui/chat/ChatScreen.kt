package app.evravik.ui.chat

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import app.evravik.R
import app.evravik.domain.model.Stone
import app.evravik.domain.usecase.StoneVoice
import app.evravik.ui.SubScreen
import app.evravik.ui.stone.LiveStone
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * fromStone is false for the user's own lines.
 */
private data class Line(val fromStone: Boolean, val text: String)

// In-memory cache so a conversation survives leaving and re-entering the chat
// within a session. Nothing touches disk: the conversation stays in RAM.
private val histories = mutableMapOf<String, List<Line>>()

/** The conversation with one stone. */
@Composable
fun ChatScreen(stone: Stone, onWrite: (String) -> Unit, onBack: () -> Unit) {
    val listening = stringArrayResource(R.array.stone_listening)
    val sayings = stringArrayResource(R.array.stone_sayings)
    val rare = stringArrayResource(R.array.stone_rare)

    // Counters that feed the living stone: a reply fell, a visible hesitation.
    val reaction = remember { mutableIntStateOf(0) }
    val hesitation = remember { mutableIntStateOf(0) }

    // With the keyboard closed the stone stands tall; open the keyboard and it
    // shrinks, or hides entirely on short screens.
    val keyboardOpen = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    /**
     * Below 560 dp of screen height there is no room for the stone beside the open keyboard.
     */
    val shortScreen = LocalConfiguration.current.screenHeightDp < 560
    val stoneHeight by animateDpAsState(
        targetValue = when {
            !keyboardOpen -> 170.dp
            shortScreen -> 0.dp
            else -> 80.dp
        },
        label = "chatStone",
    )

    /**
     * Keyed on the stone id, so switching to another stone rebuilds the list from that stone's
     * cached history instead of keeping the old one.
     */
    val lines = remember(stone.id) {
        mutableStateListOf<Line>().apply { addAll(histories[stone.id] ?: emptyList()) }
    }
    var input by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    /**
     * Runs on every add and also once when a saved conversation is restored, so reopening the chat
     * lands on the newest line. The cache gets a copy, not the live state list.
     */
    LaunchedEffect(lines.size) {
        histories[stone.id] = lines.toMutableList()
        if (lines.isNotEmpty()) listState.animateScrollToItem(lines.lastIndex)
    }

    fun send() {
        val text = input.trim()
        // Whitespace-only input is ignored here too, matching the button's isNotBlank check for
        // the keyboard paths.
        if (text.isEmpty()) return
        // The text is captured before clearing, and clearing also disables the send button until
        // something new is typed.
        input = ""
        lines.add(Line(false, text))
        onWrite(text)
        // A short pause, then the stone's reply; a bare "…" counts as a hesitation.
        scope.launch {
            delay(900)
            // This is read after the delay, so it sees any reply that landed in the meantime, such
            // as one from an earlier send that was still pending.
            val reply = StoneVoice.reply(listening, sayings, rare, lines.lastOrNull { it.fromStone }?.text)
            lines.add(Line(true, reply))
            if (reply == "…") hesitation.intValue++ else reaction.intValue++
        }
    }

    SubScreen(stone.name, onBack) {
        // The living stone, hidden when there is no room for it.
        if (stoneHeight > 0.dp) {
            LiveStone(
                seed = stone.seed, eye = stone.wornEye,
                modifier = Modifier.fillMaxWidth().height(stoneHeight),
                withered = false,
                kind = stone.kind, reaction = reaction.intValue, hesitation = hesitation.intValue,
            )
        }

        if (lines.isEmpty()) {
            Text(
                stringResource(R.string.chat_empty),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            items(lines) { line -> Bubble(line) }
        }

        Row(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = input,
                onValueChange = { input = it.replace("\n", "") },
                modifier = Modifier
                    .weight(1f)
                    // Hardware keyboards: Enter sends.
                    .onPreviewKeyEvent { ev ->
                        if (ev.type == KeyEventType.KeyDown &&
                            (ev.key == Key.Enter || ev.key == Key.NumPadEnter)
                        ) {
                            // Returning true consumes the key so the field never inserts a line
                            // break. Only KeyDown sends, so one press sends once.
                            send(); true
                        } else false
                    },
                placeholder = { Text(stringResource(R.string.chat_placeholder, stone.name)) },
                singleLine = false,
                maxLines = 3,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { send() }),
            )
            Spacer(Modifier.width(8.dp))
            Button(onClick = { send() }, enabled = input.isNotBlank()) {
                Text(stringResource(R.string.chat_send))
            }
        }
    }
}

@Composable
private fun Bubble(line: Line) {
    // Stone lines sit on the left and the user's lines on the right.
    val align = if (line.fromStone) Alignment.CenterStart else Alignment.CenterEnd
    Box(Modifier.fillMaxWidth(), contentAlignment = align) {
        Text(
            text = line.text,
            modifier = Modifier
                .widthIn(max = 280.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(
                    if (line.fromStone) MaterialTheme.colorScheme.surfaceVariant
                    else MaterialTheme.colorScheme.primary
                )
                .padding(horizontal = 14.dp, vertical = 10.dp),
            color = if (line.fromStone) MaterialTheme.colorScheme.onSurfaceVariant
            else MaterialTheme.colorScheme.onPrimary,
        )
    }
}
