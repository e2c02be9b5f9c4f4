/*
 * Shows a preview of a stone for a given kind and seed, and lets the user re-roll the seed, name
 * the stone and, on the anchor variant, their own name before adopting. The seed, stone name and
 * owner name live in saveable state, and the Adopt button passes their current values to onAdopt,
 * with both names trimmed. The boolean flags only switch which heading, hints and fields appear.
 * The nullable callbacks decide the exits: onDismiss picks what Cancel does, and onSkip adds a
 * gift button only when it is non-null.
 */
package app.evravik.ui.adopt

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.evravik.R
import app.evravik.ui.stone.LiveStone
import app.evravik.ui.theme.Gold

import kotlin.random.Random

/**
 * isFounder does two things: it sets the preview's eye to "founder" and shows the gold founder
 * hint. kind both styles the preview and keys the seed state.
 */
@Composable
fun AdoptScreen(
    ownerName: String,
    isFounder: Boolean,
    showAnchor: Boolean,
    showMorePrice: Boolean,
    kind: String,
    seed: Long,
    onChangeKind: () -> Unit,
    onAdopt: (owner: String, stoneName: String, seed: Long) -> Unit,
    onSkip: (() -> Unit)?,
    onDismiss: (() -> Unit)?,
) {
    val randomStones = stringArrayResource(R.array.stone_names)
    // Keyed on kind, so a new kind resets the preview to the passed-in seed and drops any
    // re-rolled value. Within one kind, the value survives configuration changes.
    val seedState = rememberSaveable(kind) { mutableLongStateOf(seed) }
    // The stone name is drawn once from the stone_names array. It has no key, so changing kind
    // keeps it while the seed resets. If the array were empty, random() would throw
    // NoSuchElementException.
    val stoneName = rememberSaveable { mutableStateOf(randomStones.random()) }
    // Seeded from ownerName only on first composition. Later changes to the ownerName argument do
    // not replace what is held here.
    val name = rememberSaveable { mutableStateOf(ownerName) }

    // Scrolling keeps the button and the optional texts reachable on short screens.
    // safeDrawingPadding keeps content clear of system bars and cutouts.
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Without a way out (the first stone), cancelling goes back to the kind.
        TextButton(onClick = onDismiss ?: onChangeKind, Modifier.align(Alignment.Start)) {
            Text(stringResource(R.string.settings_cancel))
        }
        if (showAnchor) {
            Spacer(Modifier.height(24.dp))
            val question = stringResource(R.string.anchor_q)
            val answer = stringResource(R.string.anchor_a)
            Text(
                question,
                style = MaterialTheme.typography.headlineMedium,
                textAlign = TextAlign.Center,
            )
            Text(
                answer,
                style = MaterialTheme.typography.displaySmall,
                modifier = Modifier.padding(top = 8.dp),
            )
            Text(
                stringResource(R.string.tagline),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 8.dp),
                textAlign = TextAlign.Center,
            )
        } else {
            Text(
                stringResource(R.string.adopt_title),
                style = MaterialTheme.typography.headlineMedium,
            )
        }
        // The preview is drawn from the current seed value, so a re-roll redraws the stone.
        LiveStone(
            seed = seedState.longValue,
            eye = if (isFounder) "founder" else null,
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp),
            interactive = false,
            kind = kind,
        )
        // A re-roll can pick any Long, negative included, and that value becomes the seed passed
        // to onAdopt.
        Row(verticalAlignment = Alignment.Top) {
            // Re-rolls the preview with a fresh random value
            TextButton(onClick = { seedState.longValue = Random.nextLong() }) {
                Text(stringResource(R.string.adopt_reroll))
            }
            TextButton(onClick = onChangeKind) {
                Text(stringResource(R.string.adopt_change_kind))
            }
        }
        if (isFounder) {
            Text(
                stringResource(R.string.adopt_founder_hint),
                style = MaterialTheme.typography.bodySmall,
                color = Gold,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(12.dp))
        // The owner's name is only editable on the anchor screen
        if (showAnchor) {
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it.take(30) },
                label = { Text(stringResource(R.string.adopt_owner_label)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        OutlinedTextField(
            value = stoneName.value,
            onValueChange = { stoneName.value = it.take(30) },
            label = { Text(stringResource(R.string.adopt_name_label)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(16.dp))
        // Both names must hold a non-space character. When showAnchor is false the owner field is
        // hidden, so an ownerName of "" or "  " leaves the button disabled with no way to fix it
        // on this screen.
        val canAdopt = name.value.isNotBlank() && stoneName.value.isNotBlank()
        Button(
            onClick = { onAdopt(name.value.trim(), stoneName.value.trim(), seedState.longValue) },
            enabled = canAdopt,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.adopt_button))
        }
        // The price note sits directly under the Adopt button and appears only when the caller
        // asks for it.
        if (showMorePrice) {
            Text(
                stringResource(R.string.adopt_more_price),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        // This exit is offered only when the caller supplies onSkip. The button's label comes from
        // the adopt_have_gift string.
        if (onSkip != null) {
            TextButton(onClick = onSkip, Modifier.padding(top = 16.dp)) {
                Text(stringResource(R.string.adopt_have_gift))
            }
        }
    }
}
