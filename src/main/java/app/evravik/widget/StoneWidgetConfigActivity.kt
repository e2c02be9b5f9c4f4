/*
 * Handles the host's setup step for a newly placed widget: it reads the widget id, then either
 * configures at once or shows ChooseStone. Every successful path ends in done(), which returns
 * RESULT_OK with the same id.
 */
package app.evravik.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import app.evravik.data.local.StoneRepository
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

    private fun choose(stone: app.evravik.domain.model.Stone) {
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
