/*
 * Renders the list of posts the user has sent, each with its seen status. SentPostsScreen starts a
 * status pass through SentPostsState.checkAll, then reads each post's SeenState from state.states
 * by post code. SentPostRow turns that SeenState into status lines: open, keep and unlock dates
 * for Seen, a paid reveal offer for Locked, and a short label for the other states. sentPostDate
 * formats those event timestamps.
 */
package app.evravik.ui.post

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.evravik.R
import app.evravik.domain.model.SentPost
import app.evravik.domain.stone.showcaseSeed
import app.evravik.domain.stone.StoneKind
import app.evravik.domain.usecase.PostCodes
import app.evravik.ui.ScreenPadding
import app.evravik.ui.stone.StoneArt
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * The "posts I sent" screen: one row per sent post with its seen status,
 * and a re-share link for every post that is no longer pending.
 */
@Composable
fun SentPostsScreen(
    posts: List<SentPost>,
    state: SentPostsState,
    /** The localized paid-reveal price, shown on the locked row's purchase button. */
    seenPrice: String,
    /** Launch the paid reveal for one of the user's own sent posts. */
    onBuySeen: (SentPost) -> Unit,
    onBack: () -> Unit,
    /** Whether to run the status pass for the ledger. */
    check: Boolean = true,
) {
    // Re-run whenever a post's code, pending or seen flag changes.
    LaunchedEffect(posts.map { it.code to (it.pending to it.seen) }) {
        // The effect key is a list of (code, (pending, seen)) pairs, so adding, removing or
        // reordering posts also restarts the pass. Compose cancels the pass already running before
        // it launches the new one. With check false no pass runs, and rows whose code has no entry
        // in state.states show the ellipsis placeholder.
        if (check) state.checkAll(posts)
    }

    // System back and the on-screen back button both go to the same onBack, so the two exits
    // behave the same.
    BackHandler(onBack = onBack)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = ScreenPadding),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Zero horizontal padding lines the button's label up with the title and rows below it.
        TextButton(onClick = onBack, contentPadding = PaddingValues(horizontal = 0.dp, vertical = 8.dp)) {
            Text(stringResource(R.string.back))
        }
        Text(stringResource(R.string.sent_title), style = MaterialTheme.typography.headlineMedium)

        // The empty message does not replace anything else. The forEach below simply runs zero
        // times, and the note and spacer still render.
        if (posts.isEmpty()) {
            Text(
                stringResource(R.string.sent_empty),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The lookup is keyed by code, so posts that share a code also share one state. A code
        // missing from the map passes null, which the row draws the same way as Loading.
        posts.forEach { post ->
            SentPostRow(post, state.states[post.code], seenPrice) { onBuySeen(post) }
        }
        Text(
            stringResource(R.string.sent_note),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Bottom space inside the scrolling column, so the note is not the last thing at the
        // screen edge.
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Draws one ledger row: stone art on the left, then name, kind and date, a status block chosen by
 * SeenState, and an optional re-share button.
 */
@Composable
private fun SentPostRow(
    post: SentPost,
    state: SeenState?,
    seenPrice: String,
    onBuySeen: () -> Unit,
) {
    val context = LocalContext.current
    // The first entry of the configured locale list formats both the subtitle date and the event
    // timestamps.
    val locale = LocalConfiguration.current.locales[0]
    // This array is indexed by StoneKind ordinal below, so its order must match the enum's
    // declaration order.
    val kindNames = stringArrayResource(R.array.kind_names)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
    ) {
        // Top alignment keeps the 64dp art next to the title when the text column grows taller
        // than the art.
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
            // Re-derive the stone from the ledger row.
            StoneArt(
                showcaseSeed(StoneKind.of(post.kind)),
                post.eye ?: "single",
                Modifier.size(64.dp),
                kind = post.kind,
            )
            // weight(1f) gives the text column all the row width left after the 64dp art and its
            // 12dp start padding.
            Column(
                modifier = Modifier.weight(1f).padding(start = 12.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(post.name, style = MaterialTheme.typography.titleMedium)
                // The date is appended only when createdAt is positive. A row with createdAt 0
                // shows just the kind name, with no separator and no 1970 date.
                Text(
                    kindNames[StoneKind.of(post.kind).ordinal] +
                        if (post.createdAt > 0) " · ${DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(Date(post.createdAt))}" else "",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // All five states plus null are handled. null shares a branch with Loading, so a
                // post the status pass has not reached yet shows "…".
                when (state) {
                    is SeenState.Seen -> {
                        // A null openedAt means the recipient has not opened the post, and the row
                        // shows the not-opened text instead of a date.
                        Text(
                            state.openedAt?.let { stringResource(R.string.sent_opened, sentPostDate(locale, it)) }
                                ?: stringResource(R.string.sent_not_opened),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Neutral text when unanswered, primary with the date when kept.
                        Text(
                            state.claimedAt?.let { stringResource(R.string.sent_kept, sentPostDate(locale, it)) }
                                ?: stringResource(R.string.sent_not_kept),
                            style = MaterialTheme.typography.bodyMedium,
                            color = if (state.claimedAt != null) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // An unlock timestamp takes priority over post.locked. The still-locked
                        // line appears only when the state has no unlock time and the ledger row
                        // is marked locked. Unlocked posts show neither line.
                        if (state.unlockedAt != null) {
                            Text(
                                "🔓 " + stringResource(R.string.sent_unlocked, sentPostDate(locale, state.unlockedAt)),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.primary,
                            )
                        } else if (post.locked) {
                            // A locked post that has not been unlocked yet.
                            Text(
                                "🔒 " + stringResource(R.string.sent_still_locked),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    // Paid reveal offer; tapping it starts the purchase.
                    SeenState.Locked -> Text(
                        stringResource(R.string.sent_upsell, seenPrice),
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .clickable(role = Role.Button, onClick = onBuySeen)
                            .padding(vertical = 8.dp),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    // The post is still pending, so this row has no status to show yet. The
                    // re-share button below is hidden for it as well.
                    SeenState.Pending -> Text(
                        stringResource(R.string.sent_pending),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The status could not be fetched without a connection. This reuses the post
                    // screen's offline string.
                    SeenState.Offline -> Text(
                        stringResource(R.string.post_offline),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The pass finished without a usable status for this post.
                    SeenState.Unknown -> Text(
                        stringResource(R.string.sent_unknown),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    null, SeenState.Loading -> Text(
                        "…",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Re-sharing is offered only for non-pending posts. It prefers the stored url and
                // otherwise builds the link from the post code with PostCodes.link.
                if (!post.pending) {
                    TextButton(
                        onClick = {
                            PostCard.shareLink(context, post.name, post.url ?: PostCodes.link(post.code))
                        },
                        contentPadding = PaddingValues(0.dp),
                    ) { Text(stringResource(R.string.post_reshare)) }
                }
            }
        }
    }
}

/**
 * Medium date plus short time, used for the open, keep and unlock events. The subtitle uses a
 * date-only format, so creation times show no clock time.
 */
private fun sentPostDate(locale: Locale, millis: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale)
        .format(Date(millis))
