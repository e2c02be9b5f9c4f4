/*
 * Shows the current news edition as a tappable card, opens a popup with that edition and any
 * earlier ones, and may then offer news reminders. rememberNewsClock supplies a time that
 * refreshes on resume, so the card works out the current edition again when the app returns to the
 * foreground. A card tap and a menu request through StoneNewsOpen.request take the same path: show
 * the popup, then mark the edition read in StoneNewsAlarm and StoneNewsOpen.read. Closing the
 * popup can open the reminder question, and a yes leads either to a notification permission prompt
 * or straight to afterPermission. newsUnread treats an edition as unread when its date is present
 * and differs from the stored read date.
 */
package app.evravik.ui.news

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.evravik.R
import app.evravik.data.remote.ContentPack
import app.evravik.data.remote.ContentStore
import app.evravik.data.remote.Daily
import app.evravik.data.remote.NewsItem
import app.evravik.notify.StoneNewsAlarm
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** Current time, refreshed whenever the lifecycle resumes. */
@Composable
fun rememberNewsClock(): State<LocalDateTime> {
    // remember keeps one state object across recompositions, so the time changes only when the
    // resume observer writes to it, not on every recomposition.
    val now = remember { mutableStateOf(LocalDateTime.now()) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so a new lifecycle owner gets its own observer, and onDispose
    // removes the old one so no observer outlives this composable.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) now.value = LocalDateTime.now()
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Returning the State rather than its value lets callers that read .value recompose when the
    // time is refreshed.
    return now
}

/** Whether the edition for [date] should show as unread. */
fun newsUnread(date: String?, readDate: String?): Boolean =
    date != null && date != readDate

/**
 * Card for the current news edition from [Daily]; hidden if there is none.
 *
 * Opening the popup marks the edition read via [StoneNewsAlarm.markRead] and
 * [StoneNewsOpen.read]. After the popup closes, the player may be asked about
 * news reminders before any permission prompt appears.
 */
@Composable
fun StoneNewsCard() {
    val context = LocalContext.current
    // collectAsState recomposes the card whenever ContentStore publishes a new pack.
    val pack = ContentStore.pack.collectAsState().value
    val nowState = rememberNewsClock()
    // Date and time come from the same clock reading, and the early return means neither the card
    // nor its dialogs are composed when there is no current edition.
    val current = Daily.current(pack, nowState.value.toLocalDate(), nowState.value.toLocalTime())
        ?: return
    val edition = current.date
    val news = current.item
    // rememberSaveable keeps the popup and the reminder question open across configuration changes
    // such as rotation.
    var showPopup by rememberSaveable { mutableStateOf(false) }
    var asking by rememberSaveable { mutableStateOf(false) }

    // Stone menu asked to open the news popup — open it,
    // then consume the request so it fires once.
    val openFromMenu by StoneNewsOpen.request.collectAsState()
    // The effect reruns only when the flag changes, so the flag is reset to false first, and a
    // later true then counts as a new request.
    LaunchedEffect(openFromMenu) {
        if (openFromMenu) {
            StoneNewsOpen.request.value = false
            showPopup = true
            // These marking steps match the card click handler, so a popup opened from the menu
            // also counts as read.
            StoneNewsAlarm.markRead(context, current.key)
            StoneNewsOpen.read.value = current.key
        }
    }

    // The launcher is registered during composition so that it can be launched later from the
    // dialog callback; its result passes the grant or denial on to afterPermission.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> StoneNewsAlarm.afterPermission(context, granted) }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .clickable {
                // The edition is marked read when the popup opens, not when it closes.
                showPopup = true
                StoneNewsAlarm.markRead(context, current.key)
                StoneNewsOpen.read.value = current.key
            },
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        StoneNewsCardContent(news)
    }

    if (showPopup) {
        // onDismiss sets asking only after the popup is hidden, so the two dialogs are never shown
        // at the same time.
        StoneNewsDialog(
            pack = pack,
            date = edition,
            news = news,
            onDismiss = {
                showPopup = false
                if (StoneNewsAlarm.shouldAsk(context)) asking = true
            },
        )
    }

    if (asking) {
        StoneNewsAskDialog(
            onYes = {
                asking = false
                StoneNewsAlarm.answered(context, true)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(
                        context, Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Reached only on Android 13 and above, where POST_NOTIFICATIONS is a runtime
                    // permission, and only while it is not yet granted; the outcome arrives in the
                    // launcher callback.
                    permLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    // On older versions, or when the permission is already held, no prompt is
                    // shown and the call reports it as granted.
                    StoneNewsAlarm.afterPermission(context, true)
                }
            },
            onNo = {
                asking = false
                StoneNewsAlarm.answered(context, false)
            },
        )
    }
}

@Composable
fun StoneNewsAskDialog(onYes: () -> Unit, onNo: () -> Unit) {
    // Tapping outside the dialog or pressing back calls onNo, the same as the dismiss button.
    AlertDialog(
        onDismissRequest = onNo,
        confirmButton = { TextButton(onClick = onYes) { StoneNewsAskDialogYesLabel() } },
        dismissButton = { TextButton(onClick = onNo) { StoneNewsAskDialogNoLabel() } },
        title = { StoneNewsAskDialogTitle() },
        text = { StoneNewsAskDialogText() },
    )
}

@Composable
fun StoneNewsDialog(
    pack: ContentPack?,
    date: String,
    news: NewsItem,
    onDismiss: () -> Unit,
) {
    // remember builds the formatter once, using the default locale at that time, rather than on
    // every recomposition.
    val fmt = remember { DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { StoneNewsDialogDismissLabel() } },
        title = { Text(news.title) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // formatDate turns an ISO string in yyyy-MM-dd form into the medium localized
                // style, and it shows the raw string unchanged if parsing fails.
                Text(
                    text = formatDate(fmt, date),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(text = news.text, style = MaterialTheme.typography.bodyLarge)

                // Earlier editions are looked up relative to the shown edition's date, and the
                // divider and heading appear only when at least one exists.
                val older = Daily.earlier(pack, date)
                if (older.isNotEmpty()) {
                    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                    Text(
                        text = stringResource(R.string.news_earlier),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // Each earlier edition is shown as a "date · title" line followed by its text,
                    // in the order Daily.earlier returns them.
                    for (past in older) {
                        Text(
                            text = "${formatDate(fmt, past.date)} · ${past.title}",
                            style = MaterialTheme.typography.labelLarge,
                        )
                        Text(text = past.text, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
    )
}

/** Format an ISO edition date for display, falling back to the raw string. */
private fun formatDate(formatter: DateTimeFormatter, iso: String): String =
    runCatching { LocalDate.parse(iso).format(formatter) }.getOrDefault(iso)
