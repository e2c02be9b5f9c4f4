/*
 * Builds one scrolling sub-screen from a Stone: a large preview wearing the current eye, then an
 * owned section and a shop section. Both sections draw each entry through EyeRow, which shows a
 * small stone thumbnail and text and hosts a caller-supplied trailing action. Owned rows get
 * WearButton and shop rows get a buy button. The screen keeps no state of its own and only reports
 * choices through onWear and onBuy, so what it shows changes only when the caller passes a new
 * Stone. A null eye stands for the bare stone throughout.
 */
package app.evravik.ui.eyes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.evravik.R
import app.evravik.domain.model.Eyes
import app.evravik.domain.model.Stone
import app.evravik.ui.SubScreen
import app.evravik.ui.eyeDescription
import app.evravik.ui.eyeName
import app.evravik.ui.stone.LiveStone
import app.evravik.ui.stone.StoneArt

// The Eyes screen: a preview of the stone with its worn eye, the eyes it owns
// (each can be worn) and the shop eyes it doesn't own yet (each can be bought).
@Composable
fun EyesScreen(
    stone: Stone,
    onWear: (String?) -> Unit,
    onBuy: (String) -> Unit,
    onBack: () -> Unit,
) {
    // The column scrolls vertically because the owned and shop lists together can be taller than
    // the screen.
    SubScreen(stringResource(R.string.eyes_title), onBack) {
        Column(
            Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(stringResource(R.string.eyes_subtitle), style = MaterialTheme.typography.titleMedium)
            // The preview uses the same seed and kind as the row thumbnails, at full width and a
            // fixed 180 dp height, with interactive set to false.
            LiveStone(
                seed = stone.seed, eye = stone.wornEye,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp), interactive = false, kind = stone.kind,
            )
            Text(
                stringResource(R.string.eyes_belong),
                style = MaterialTheme.typography.bodySmall,
            )

            Header(stringResource(R.string.eyes_owned))
            // The bare stone — always available.
            EyeRow(stone.seed, stone.kind, null, stringResource(R.string.eyes_none), null) {
                // Comparing wornEye with null means this row shows the worn label exactly when no
                // eye is worn, and tapping its button reports null to onWear.
                WearButton(worn = stone.wornEye == null, onClick = { onWear(null) })
            }
            stone.eyes
                .forEach { eye ->
                    EyeRow(stone.seed, stone.kind, eye, eyeName(eye), eyeDescription(eye)) {
                        // Plain string equality with wornEye decides the label, so if wornEye
                        // names an eye absent from stone.eyes, no row shows as worn.
                        WearButton(worn = stone.wornEye == eye, onClick = { onWear(eye) })
                    }
                }

            Header(stringResource(R.string.eyes_shop))
            // Eyes are removed from the shop by membership in stone.eyes, e.g. shop [a, b, c] with
            // owned [b] gives rows a and c; a bought eye moves to the owned section once a Stone
            // listing it is passed in.
            Eyes.shop
                .filter { it !in stone.eyes }
                .forEach { eye ->
                    EyeRow(stone.seed, stone.kind, eye, eyeName(eye), eyeDescription(eye)) {
                        OutlinedButton(onClick = { onBuy(eye) }) {
                            Text(stringResource(R.string.eye_buy))
                        }
                    }
                }
        }
    }
}

@Composable
private fun Header(title: String) {
    // The divider's top padding separates each section from the content above it.
    HorizontalDivider(Modifier.padding(top = 16.dp))
    Text(title, Modifier.padding(vertical = 8.dp), style = MaterialTheme.typography.titleMedium)
}

@Composable
private fun EyeRow(
    seed: Long,
    kind: String,
    eye: String?,
    name: String,
    description: String?,
    trailing: @Composable () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp), verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The thumbnail is fixed at 72 dp, and weight(1f) below gives the text column all
        // remaining row width.
        StoneArt(seed, eye, Modifier.size(72.dp), kind = kind)
        Column(
            Modifier
                .weight(1f)
                .padding(start = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(name, style = MaterialTheme.typography.titleMedium)
            if (description != null) {
                Text(description, style = MaterialTheme.typography.bodySmall)
            }
            // The disclaimer appears on every real eye row but never on the bare-stone row, which
            // passes a null eye.
            if (eye != null) {
                Text(
                    stringResource(R.string.eye_disclaimer),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(
                Modifier.padding(top = 4.dp),
                verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start,
            ) {
                // The trailing action sits under the text, with 4 dp of space above it.
                trailing()
            }
        }
    }
}

@Composable
private fun WearButton(
    worn: Boolean,
    onClick: () -> Unit,
) {
    // A worn eye shows a text label instead of a button, so its own row offers no action.
    if (worn) {
        Text(
            stringResource(R.string.eye_worn),
            modifier = Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.primary,
        )
    } else {
        OutlinedButton(onClick = onClick) { Text(stringResource(R.string.eye_wear)) }
    }
}
