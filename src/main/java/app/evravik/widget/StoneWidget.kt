/*
 * The home-screen widget: one stone (picked per widget in StoneWidgetConfigActivity) with its name
 * and the news edition running now. Which stone each widget shows is kept in private preferences by
 * widget id (a pinned widget takes the stone it was pinned for), with the stone's seed so the widget
 * still draws when no stone is left. One inexact alarm at the next news edition repaints every
 * widget, and each repaint plans the next.
 */
package app.evravik.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.widget.RemoteViews
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import app.evravik.data.local.StoneRepository
import app.evravik.data.remote.ContentStore
import app.evravik.data.remote.Daily
import app.evravik.notify.StoneNewsAlarm
import app.evravik.ui.Languages
import app.evravik.ui.stone.drawStone
import app.evravik.ui.stone.stoneShape
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

class StoneWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { update(context, manager, it) }
        schedule(context)
    }

    companion object {
        private const val PREFS = "stone_widget"

        private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        private fun component(context: Context) = ComponentName(context, StoneWidget::class.java)

        /** The ids of the widgets placed on the home screen. */
        fun ids(context: Context): IntArray =
            AppWidgetManager.getInstance(context)?.getAppWidgetIds(component(context)) ?: IntArray(0)

        /** The stone chosen for [widgetId], or null before it is configured. */
        fun configuredId(context: Context, widgetId: Int): String? =
            prefs(context).getString("stone-$widgetId", null)

        fun configure(context: Context, widgetId: Int, stoneId: String, seed: Long) {
            prefs(context).edit().putString("stone-$widgetId", stoneId).putLong("seed-$widgetId", seed).apply()
        }

        /** Paints [widgetId]: its stone, the stone's name and the news edition running now. */
        fun update(context: Context, manager: AppWidgetManager, widgetId: Int) {
            val data = StoneRepository.get(context).data.value
            val p = prefs(context)
            val chosen = configuredId(context, widgetId) ?: p.getString("stone-pin", null)
            val stone = StoneWidgetLogic.pickStone(data, chosen)
            // With no stone left at all, the chosen one is still drawn from its seed.
            val seed = stone?.seed ?: p.getLong("seed-$widgetId", p.getLong("seed-pin", 0L))
            val lang = data.account?.language ?: Languages.current()
            val news = Daily.current(ContentStore.cached(context, lang), LocalDate.now(), LocalTime.now())
            val views = RemoteViews(context.packageName, android.R.layout.activity_list_item)
            views.setImageViewBitmap(android.R.id.icon, picture(seed, stone?.kind, stone?.wornEye))
            views.setTextViewText(android.R.id.text1, listOfNotNull(stone?.name, news?.item?.title).joinToString("\n"))
            manager.updateAppWidget(widgetId, views)
        }

        /** Paints every placed widget, e.g. when a news edition comes in. */
        fun updateAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context) ?: return
            ids(context).forEach { update(context, manager, it) }
        }

        /** Plans the next repaint at the next news edition; one fixed alarm, replaced each time. */
        fun schedule(context: Context, now: ZonedDateTime = ZonedDateTime.now(ZoneId.systemDefault())) {
            val alarms = context.getSystemService(AlarmManager::class.java) ?: return
            val at = StoneNewsAlarm.nextSlot(now, StoneNewsAlarm.Mode.THREE) ?: return
            val intent = Intent(context, StoneWidget::class.java)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids(context))
            val pending = PendingIntent.getBroadcast(
                context, 7201, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            alarms.set(AlarmManager.RTC, at.toInstant().toEpochMilli(), pending)
        }

        /** Whether the launcher lets the app ask to place a widget. */
        fun pinSupported(context: Context): Boolean =
            AppWidgetManager.getInstance(context)?.isRequestPinAppWidgetSupported == true

        /**
         * Asks the launcher to place a widget; the stone is kept for the widget the launcher then
         * creates. False when the launcher refused the request.
         */
        fun requestPin(context: Context, stoneId: String, seed: Long): Boolean {
            val manager = AppWidgetManager.getInstance(context) ?: return false
            prefs(context).edit().putString("stone-pin", stoneId).putLong("seed-pin", seed).apply()
            return manager.requestPinAppWidget(component(context), null, null)
        }

        /** The stone drawn small, as the stone renderer draws it on the share card. */
        private fun picture(seed: Long, kind: String?, eye: String?): Bitmap {
            val bitmap = ImageBitmap(168, 120)
            CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, Canvas(bitmap), Size(168f, 120f)) {
                drawStone(stoneShape(seed, kind), eye, false)
            }
            return bitmap.asAndroidBitmap()
        }
    }
}
