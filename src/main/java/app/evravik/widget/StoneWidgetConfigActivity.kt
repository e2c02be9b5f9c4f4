/*
 * Handles the host's setup step for a newly placed widget: it reads the widget id, then either
 * configures at once or shows ChooseStone. Every successful path ends in done(), which returns
 * RESULT_OK with the same id.
 *
 * Draws the Stone chooser for the widget setup screen: a title, an explanation, then one row per
 * Stone in the given order. The list keeps no selection state of its own. The caller passes the
 * selected id and receives taps through onChoose, which in the activity configures the widget and
 * closes the screen. Tapping anywhere on a row or on its radio button sends the same Stone.
 */
package app.evravik.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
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
import app.evravik.data.local.StoneRepository
import app.evravik.domain.model.Stone
import app.evravik.ui.stone.StoneView
import app.evravik.ui.theme.EvraVikTheme

/**
 * Configuration screen shown when a widget is placed. With a single Stone there is nothing to
 * choose and the widget simply takes it, so the screen closes at once. Otherwise it shows *which*
 * Stone comes along, and lets you choose another.
 */
class StoneWidgetConfigActivity : AppCompatActivity() {

    private var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        widgetId = intent?.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // Default answer for the host in case the screen is left without a choice.
        setResult(RESULT_CANCELED, result())

        // An id the host did not supply, or one that StoneWidget does not list, closes the screen
        // with the cancelled result already set.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID ||
            widgetId !in StoneWidget.ids(this)
        ) {
            finish()
            return
        }

        val data = StoneRepository.get(this).data.value
        // With one Stone, that Stone is configured directly and no screen is drawn. With zero
        // Stones, done() still returns OK without any configure call.
        if (data.stones.size <= 1) {
            data.stones.firstOrNull()?.let(::choose) ?: done()
            return
        }

        // The radio mark starts on the Stone already stored for this widget, otherwise on the one
        // pickStone picks with no preference. This may be null, which leaves nothing marked.
        val current = StoneWidget.configuredId(this, widgetId)
            ?: StoneWidgetLogic.pickStone(data, null)?.id

        setContent {
            EvraVikTheme {
                ChooseStone(
                    stones = data.stones,
                    selected = current,
                    onChoose = ::choose,
                )
            }
        }
    }

    private fun result(): Intent = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)

    private fun choose(stone: Stone) {
        // Both the Stone's id and its seed are stored for this widget before it is painted.
        StoneWidget.configure(this, widgetId, stone.id, stone.seed)
        done()
    }

    private fun done() {
        // Paint the widget right away; a failure here is ignored.
        runCatching { StoneWidget.update(this, AppWidgetManager.getInstance(this), widgetId) }
        StoneWidget.schedule(this)

        setResult(RESULT_OK, result())
        finish()
    }
}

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
