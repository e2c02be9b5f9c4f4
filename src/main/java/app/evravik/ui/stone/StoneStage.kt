/*
 * Shows a row of filter chips, one per stone in the app data, above a fixed-height view of the
 * current stone. This composable holds no selection of its own. Tapping a chip only reports that
 * stone's id through onSelect, and the caller must pass back the matching stone for the marked
 * chip to change.
 */
package app.evravik.ui.stone

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.evravik.domain.model.AppData
import app.evravik.domain.model.Stone

/**
 * Height given to the stone view, so the view area stays the same size whichever stone is shown.
 */
val STAGE_HEIGHT = 140.dp

/** The shared stage: a chip row selecting the stone to view, above the selected stone. */
@Composable
fun StoneStage(data: AppData, stone: Stone, onSelect: (String) -> Unit, highlighted: Boolean = false) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // With zero or one stone there is nothing to choose between, so the chips are left out.
        // The passed stone is still shown.
        if (data.stones.size > 1) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
            ) {
                // Chips follow the order of data.stones. The row scrolls sideways instead of
                // squeezing long lists.
                data.stones.forEach { s ->
                    val selected = s.id == stone.id
                    // The chip is matched by id, so if stone is not in data.stones no chip is
                    // marked. Tapping the chip that is already selected still calls onSelect.
                    FilterChip(selected, { onSelect(s.id) }, label = { Text(s.name) })
                }
            }
        }
        // Fixed-height view of the selected stone.
        StoneView(stone, Modifier.fillMaxWidth().height(STAGE_HEIGHT), highlighted = highlighted, overflow = true)
    }
}
