/*
 * Draws the Stone chooser for the widget setup screen: a title, an explanation, then one row per
 * Stone in the given order. The list keeps no selection state of its own. The caller passes the
 * selected id and receives taps through onChoose, which in the activity configures the widget and
 * closes the screen. Tapping anywhere on a row or on its radio button sends the same Stone.
 */
@file:JvmName("StoneWidgetConfigActivityKt")

package app.evravik.widget

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.evravik.R
import app.evravik.domain.model.Stone
import app.evravik.ui.stone.StoneView

/** The chooser listing the Stones a widget can show. */
@Composable
fun ChooseStone(
    stones: List<Stone>,
    selected: String?,
    onChoose: (Stone) -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Insets are applied before scrolling, so content stays clear of the system bars. The 20
        // dp padding sits inside the scroll area and moves with the content.
        Column(
            modifier =  Modifier
                        .safeDrawingPadding()
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.widget_choose_title),
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                text = stringResource(R.string.widget_choose_text),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Rows follow list order; an empty list shows only the two texts.
            for (stone in stones)   {
                Row(
                    modifier = Modifier .fillMaxWidth()
                                        .clickable{ onChoose(stone) }
                                        .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                )   {
                    RadioButton(
                        selected = stone.id == selected,
                        onClick = { onChoose(stone) },
                    )
                    // A fixed 84 by 60 dp preview keeps the rows lined up whatever the length of
                    // each name.
                    StoneView(stone = stone, modifier = Modifier.size(84.dp, 60.dp), false)
                    Text(
                        text = stone.name,
                        modifier = Modifier.padding(start = 12.dp),
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            }
        }
    }
}
