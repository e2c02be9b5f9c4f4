/*
 * Shows the daily news notification and keeps a chain of one alarm at a time running. The chosen
 * mode, the "asked" flag, the read date and the keys already delivered all live in one private
 * preferences file. setMode stores the mode and then either schedules or cancels. schedule sets an
 * inexact window alarm on one fixed PendingIntent. When it fires, NewsReceiver runs fire on the IO
 * dispatcher. fire works out the due edition from the clock, loads the content, posts each news
 * key at most once and always plans the next alarm at the end.
 */
package app.evravik.notify

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.evravik.MainActivity
import app.evravik.R
import app.evravik.data.local.Diagnostics
import app.evravik.data.local.StoneRepository
import app.evravik.data.remote.ContentStore
import app.evravik.data.remote.Daily
import app.evravik.data.remote.NewsEdition
import app.evravik.ui.Languages
import app.evravik.widget.StoneWidget
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Die Nachrichten-Push (📰).
 *
 * Zwei Modi, geplant hinter einem einzigen Alarm:
 *  - drei Abgaben täglich (alle [NewsEdition]s),
 *  - nur die Mittags-Ausgabe.
 *
 * Gefeuert wird über EINEN festen [PendingIntent] per
 * `setWindow(window = 15 Min)` in der Zeitzone des Handys.
 *
 * Jede Ausgabe wird höchstens einmal zugestellt (`posted_editions`). Der
 * Notification-Tap öffnet die [MainActivity].
 */
object StoneNewsAlarm {

    private const val PREFS = "stone_news"
    private const val CHANNEL = "stone_news"
    /**
     * A fixed id, so each new news notification replaces the previous one instead of stacking.
     */
    private const val NOTIFY_ID = 4242
    /**
     * Set to true on the tap intent built in fire, and also used as the key name of the
     * preferences file.
     */
    const val EXTRA_NEWS = "stone_news"

    /** Die Zustellzeit-Wahl. */
    enum class Mode(val key: String, val editions: List<NewsEdition>) {
        /** Drei Abgaben täglich. */
        THREE("three", NewsEdition.entries),
        /** Nur die Mittags-Ausgabe. */
        NOON("noon", listOf(NewsEdition.NOON)),
        /**
         * Has no editions, so nextSlot returns null and schedule sets no alarm.
         */
        OFF("off", emptyList()),
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Die Zustellzeit-Wahl; ohne gespeicherten Modus entscheidet der alte Schalter (Default: drei Abgaben). */
    fun mode(context: Context): Mode {
        val p = prefs(context)
        // An unknown saved key does not fail; it falls through to the legacy "enabled" switch
        // below.
        p.getString("mode", null)?.let { saved ->
            Mode.entries.firstOrNull { it.key == saved }?.let { return it }
        }
        // Bestandsnutzer ohne Modus-Schlüssel: der alte Schalter entscheidet
        return if (p.getBoolean("enabled", true)) Mode.THREE else Mode.OFF
    }

    fun setMode(context: Context, mode: Mode) {
        prefs(context).edit()
            .putString("mode", mode.key)
            // der alte Schalter bleibt als Echo erhalten
            .putBoolean("enabled", mode != Mode.OFF)
            .apply()
        // The PendingIntent always has the same identity, so scheduling again replaces any earlier
        // alarm rather than adding a second one.
        if (mode == Mode.OFF) cancel(context) else schedule(context)
    }

    /** Kompatibilität zum Ein-Aus-Schalter: an = alle Zustellzeiten. */
    fun enabled(context: Context): Boolean = mode(context) != Mode.OFF
    /**
     * Switching on always maps to THREE, so a previous NOON choice is lost after an off/on cycle.
     */
    fun setEnabled(context: Context, on: Boolean) =
        setMode(context, if (on) Mode.THREE else Mode.OFF)

    /**
     * Set only by markAsked, which answered calls, and never cleared in this object.
     */
    fun asked(context: Context): Boolean = prefs(context).getBoolean("asked", false)
    fun markAsked(context: Context) = prefs(context).edit().putBoolean("asked", true).apply()

    /** Der Tag, an dem zuletzt gelesen wurde. */
    fun readDate(context: Context): String? = prefs(context).getString("read", null)

    /**
     * The date string is stored exactly as given; no format is checked.
     */
    fun markRead(context: Context, date: String) =
        prefs(context).edit().putString("read", date).apply()

    /**
     * PURE Rechts-Sperre des Erinnerungs-Dialogs:
     * Nachfragen nur, wenn der Schalter an ist, noch nicht gefragt wurde,
     * Android 13+ läuft und das Recht noch fehlt.
     */
    fun shouldAsk(enabled: Boolean, asked: Boolean, sdk: Int, granted: Boolean): Boolean =
        enabled && !asked && sdk >= Build.VERSION_CODES.TIRAMISU && !granted

    /**
     * Reads the live values and delegates to the pure overload, so the decision itself needs no
     * Context.
     */
    fun shouldAsk(context: Context): Boolean = shouldAsk(
        enabled = enabled(context),
        asked = asked(context),
        sdk = Build.VERSION.SDK_INT,
        granted = StoneCalls.canNotify(context)
    )

    /**
     * Die gemeinsame Fertig-Aktion des Dialogs: merkt, dass gefragt wurde;
     * ein Nein schaltet die Nachrichten zusätzlich aus.
     */
    fun answered(context: Context, yes: Boolean) {
        // The flag is stored first, so the dialog is not offered again whatever the answer was; a
        // No goes through setMode(OFF), which also cancels the alarm.
        markAsked(context)
        if (!yes) setEnabled(context, false)
    }

    /** Nach einer Dialog-Antwort: nur bei erteiltem Recht und eingeschaltetem
     *  Modus den Alarm planen. */
    fun afterPermission(context: Context, granted: Boolean,
                        now: ZonedDateTime = ZonedDateTime.now(ZoneId.systemDefault())) {
        // A grant alone does not schedule anything while the mode is OFF.
        if (granted && enabled(context)) schedule(context, now)
    }

    /** Der nächste kommende Mittag (12:00 der Handy-Zone). */
    fun nextNoon(now: ZonedDateTime): ZonedDateTime {
        // Example: at 11:59 this gives today at 12:00; at exactly 12:00 isBefore is false, so the
        // result is tomorrow at 12:00.
        val today = now.toLocalDate().atTime(LocalTime.NOON).atZone(now.zone)
        return if (now.isBefore(today)) today else today.plusDays(1)
    }

    /**
     * PURE: der nächste kommende Zustellzeitpunkt der Wahl, über die nächsten
     * zwei Tage gerechnet (ein vergangener Heute-Slot liegt morgen vorn).
     * Leere Wahl = kein Slot = kein Alarm.
     */
    fun nextSlot(now: ZonedDateTime, mode: Mode): ZonedDateTime? {
        if (mode.editions.isEmpty()) return null
        val today = now.toLocalDate()
        // The sequence is lazy and stops at the first slot strictly after now, in list order.
        // Example: with NOON only and now at 15:00, today's 12:00 fails and tomorrow's 12:00 is
        // returned.
        return (0..1).asSequence()
            .flatMap { day ->
                mode.editions.asSequence().map { edition ->
                    today.plusDays(day.toLong()).atTime(edition.hour, 0).atZone(now.zone)
                }
            }
            .firstOrNull { now.isBefore(it) }
    }

    /**
     * PURE: welche Ausgabe gehört zur jetzigen Uhrzeit ([NewsEdition.at])?
     * Null, wenn sie nicht zur Wahl gehört.
     */
    fun dueEdition(time: LocalTime, mode: Mode): NewsEdition? {
        // Example: in NOON mode, a time that NewsEdition.at maps to any other edition yields null,
        // and fire then posts nothing.
        val edition = NewsEdition.at(time)
        return edition.takeIf { it in mode.editions }
    }

    /** PURE: wurde diese Ausgabe noch nicht zugestellt? */
    fun shouldPost(posted: Set<String>, key: String): Boolean = key !in posted

    // ── Scheduling ──────────────────────────────────────────────────────────

    private fun pending(context: Context): PendingIntent {
        // This is an explicit intent with no extras and fixed request code 7001, so schedule and
        // cancel always refer to the same PendingIntent.
        val intent = Intent(context, NewsReceiver::class.java)
        return PendingIntent.getBroadcast(
            context, 7001, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    fun schedule(context: Context, now: ZonedDateTime = ZonedDateTime.now(ZoneId.systemDefault())) {
        // Without an AlarmManager, nothing is scheduled and nothing is reported.
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        // When there is no slot, an alarm that is already set is left untouched here; only
        // setMode(OFF) cancels it.
        val at = nextSlot(now, mode(context)) ?: return
        try {
            // The alarm may fire anywhere up to 15 minutes after the slot, so fire reads the
            // edition from the current time and not from the alarm.
            alarms.setWindow(AlarmManager.RTC_WAKEUP, at.toInstant().toEpochMilli(),
                15 * 60 * 1000L /* grob genug für nicht-exakte Alarme */,
                pending(context))
        } catch (t: Throwable) {
            // The failure is logged and swallowed, so the finally block in fire cannot throw from
            // here.
            Diagnostics.log(context, "news.schedule", t)
        }
    }

    fun cancel(context: Context) {
        context.getSystemService(AlarmManager::class.java)?.cancel(pending(context))
    }

    /**
     * Creating a channel that already exists with this id does not duplicate it, so this runs on
     * every post.
     */
    private fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(CHANNEL,
            context.getString(R.string.news_channel),
            NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = context.getString(R.string.news_channel_desc)
        }
        manager?.createNotificationChannel(channel)
    }

    /** Die fällige Ausgabe anzeigen und danach den nächsten Alarm planen. */
    suspend fun fire(context: Context) {
        try {
            val mode = mode(context)
            // die Uhrzeit entscheidet, welche Ausgabe fällig ist
            val edition = dueEdition(LocalTime.now(), mode) ?: return
            // This uses the device's zone, matching the zone that schedule uses for the slots.
            val slotDate = LocalDate.now()
            val posted = prefs(context).getStringSet("posted_editions", emptySet())
                ?: emptySet()
            // Sprache des Kontos, sonst die aktuelle; Inhalt laden und erzwungen
            // auffrischen (ein Fehler beim Auffrischen wird ignoriert)
            val language = StoneRepository.get(context).data.value.account?.language
                ?: Languages.current()
            // The pack is loaded first, so a failed forced refresh still leaves loaded content to
            // look up.
            ContentStore.load(context, language)
            runCatching { ContentStore.refresh(context, language, force = true) }
            val pack = ContentStore.pack.value
            // If the device's date has no exact entry, the lookup retries with the current date in
            // Europe/Berlin, which can differ from the device date near midnight.
            val news = Daily.exact(pack, slotDate, edition)
                ?: Daily.exact(pack, LocalDate.now(ZoneId.of("Europe/Berlin")), edition)
                ?: return    // auch Berlin ohne Slot: still, nächster Alarm steht
            // A key that was already delivered ends the call silently, so a second alarm inside
            // the same edition posts nothing.
            if (!shouldPost(posted, news.key)) return
            val item = news.item

            // Widget zuerst aktualisieren
            try { StoneWidget.updateAll(context) } catch (_: Throwable) {}

            // Without permission the key is not recorded, so the same edition can still be posted
            // by a later alarm once permission is granted.
            if (!StoneCalls.canNotify(context)) return

            ensureChannel(context)
            // Request code 7002 keeps this separate from the alarm intent; SINGLE_TOP with
            // CLEAR_TOP reuses a MainActivity instance that is already open.
            val tap = PendingIntent.getActivity(
                context, 7002,
                Intent(context, MainActivity::class.java)
                    .putExtra(EXTRA_NEWS, true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // The collapsed text is the first line cut to 120 characters, and the expanded text is
            // cut to 300; an empty text yields an empty line.
            val notification = NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_stone)
                .setContentTitle("${context.getString(R.string.news_label)}: ${item.title}")
                .setContentText(item.text.lineSequence().first().take(120))
                .setStyle(NotificationCompat.BigTextStyle().bigText(item.text.take(300)))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build()
            // The key is recorded only after notify returns; a SecurityException skips the
            // recording.
            NotificationManagerCompat.from(context).notify(NOTIFY_ID, notification)
            // nur die letzten neun zugestellten Schlüssel behalten
            prefs(context).edit().putStringSet("posted_editions",
                (posted + news.key).sorted().takeLast(9).toSet()).apply()
        } catch (_: SecurityException) {
            // Recht inzwischen entzogen: still
        } finally {
            // der nächste Alarm wird in jedem Fall geplant
            schedule(context)
        }
    }

    class NewsReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // goAsync keeps the broadcast alive beyond onReceive until finish is called.
            val pendingResult = goAsync()
            // Each broadcast gets its own scope on the IO dispatcher, because fire does content
            // loading.
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                // The application context is passed because the work outlives this receiver call;
                // finish runs even if fire throws.
                try { fire(context.applicationContext) }
                finally { pendingResult.finish() }
            }
        }
    }
}
