/*
 * Builds the sender-side pieces of a trade: a checkbox section that picks which parts of a stone
 * are released, a function that turns that choice into parcel content, a phrase naming what a
 * stone carries, and a dialog that shows and shares a key. ReleaseSection holds no state of its
 * own. Each toggle reports a fresh Release through onChange, so the caller must keep that value
 * and pass it back in. The same Release then goes to releasedContent, which reads only the parts
 * whose flag is set.
 */
package app.evravik.ui.trade

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.evravik.R
import app.evravik.data.local.StonePhotos
import app.evravik.data.local.StoneVoices
import app.evravik.data.remote.Parcels
import app.evravik.domain.model.Stone
import app.evravik.domain.usecase.Release
import app.evravik.ui.stone.burdenName
import app.evravik.ui.stone.carriesWhat

/**
 * Lets the sender choose, kind by kind, what may go with the stone. A kind that is not present on
 * the stone has no box — there is nothing to release.
 */
@Composable
fun ReleaseSection(
    stone: Stone,
    release: Release,
    onChange: (Release) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A stone with no burden, photo or voice returns before anything is drawn, so the title and
    // note never appear by themselves.
    val hasAnything = stone.burden != null || stone.photo != null || stone.voice != null
    if (!hasAnything) return
    Column(modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(stringResource(R.string.release_title), style = MaterialTheme.typography.titleSmall)
        // Each row exists only when its kind is present on the stone. A flag set in Release for an
        // absent kind has no box, and releasedContent ignores it because it checks the stone field
        // first.
        stone.burden?.let {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each box emits a copy with only its own flag changed, so the other choices are
                // kept; the box changes only once the caller feeds the new Release back in.
                Checkbox(checked = release.burden, onCheckedChange = { onChange(release.copy(burden = it)) })
                Text(
                    stringResource(R.string.release_burden, stringResource(burdenName(it.type))),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        if (stone.photo != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = release.photo, onCheckedChange = { onChange(release.copy(photo = it)) })
                Text(stringResource(R.string.release_photo), style = MaterialTheme.typography.bodyMedium)
            }
        }
        if (stone.voice != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = release.voice, onCheckedChange = { onChange(release.copy(voice = it)) })
                Text(stringResource(R.string.release_voice), style = MaterialTheme.typography.bodyMedium)
            }
        }
        Text(
            stringResource(R.string.release_note),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * The part of the stone the sender has actually agreed to let move — and nothing more. Anything not
 * released is never read. Returns null when nothing is released.
 */
fun releasedContent(context: Context, stone: Stone, release: Release): Parcels.Content? {
    val burden = stone.burden?.takeIf { release.burden }?.copy()
    // The flag is checked before StonePhotos.read runs, so an unreleased photo never touches
    // storage; the voice on the next line works the same way.
    val photo = stone.photo?.takeIf { release.photo }?.let { StonePhotos.read(context, it) }
    val voice = stone.voice?.takeIf { release.voice }?.let { StoneVoices.read(context, it) }
    // The waveform goes along only when the voice itself does.
    val wave = stone.voice?.takeIf { voice != null }?.let { StoneVoices.wave(context, it) }
    // The wave depends on what was read for the voice, not on the voice flag directly.
    val content = Parcels.Content(burden, photo, voice, wave)
    // When Content reports isEmpty, the caller gets null rather than an empty parcel; for example,
    // all three flags false gives null.
    return if (content.isEmpty) null else content
}

/** Names the kinds of material a stone carries; never shows them. */
@Composable
fun carriesText(kinds: List<String>): String {
    // An empty list falls back to a general phrase instead of formatting an empty name list.
    if (kinds.isEmpty()) return stringResource(R.string.carries_something)
    // The kinds "photo" and "voice" have their own strings; any other kind is treated as a burden
    // type and its string id comes from carriesWhat.
    val names = kinds.map {
        when (it) {
            "photo" -> stringResource(R.string.carries_photo)
            "voice" -> stringResource(R.string.carries_voice)
            else -> stringResource(carriesName(it))
        }
    }
    // Every name is joined with the same localized separator, so ["photo", "voice"] becomes the
    // photo name, the separator, then the voice name, all placed inside carries_list.
    return stringResource(R.string.carries_list, names.joinToString(stringResource(R.string.carries_and)))
}

private fun carriesName(type: String): Int = carriesWhat(type)

/** Shows the key the sender passes on to a receiver, and lets it be shared. */
@Composable
fun KeyDialog(key: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The formatted key is used both on screen and in the shared text, so the receiver sees the
    // same grouping the sender sees.
    val display = Parcels.formatKey(key)
    // Sharing does not call onDismiss, so the dialog stays open afterwards; it closes only through
    // the done button or a dismiss request.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.key_title)) },
        text = {
            Column {
                Text(stringResource(R.string.key_text), style = MaterialTheme.typography.bodyMedium)
                Text(
                    display,
                    style = MaterialTheme.typography.headlineSmall.copy(fontFamily = FontFamily.Monospace),
                    modifier = Modifier.padding(vertical = 12.dp),
                )
            }
        },
        confirmButton = {
            TextButton({
                // Hands the formatted key to another app through the system chooser.
                context.startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.key_share_text, display)),
                        null,
                    )
                )
            }) { Text(stringResource(R.string.btn_send)) }
        },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.btn_done)) } },
    )
}
