/*
 * The secret's alarm: while a stone's secret is open, a reminder at 18:00 on each of its ten days
 * (SecretRules.reminderTimes) says that a new hint is there. Per stone it keeps the arrival, the
 * last day seen and whether it is solved, in private preferences; one fixed PendingIntent carries
 * the earliest reminder of all open secrets, so planning again replaces it.
 */
package app.evravik.notify

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import app.evravik.R
import app.evravik.data.local.Diagnostics
import app.evravik.domain.usecase.SecretRules
import java.time.ZoneId
import java.time.ZonedDateTime

object SecretAlarm {

    private const val CHANNEL = "stone_secrets"
    private const val NOTIFY_ID = 4345

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("secret_alarm", Context.MODE_PRIVATE)

    /** Keeps when the open secret of [stoneId] arrived; its reminders count from there. */
    fun remember(context: Context, stoneId: String, arrivedAt: Long) {
        prefs(context).edit().putLong("arrived.$stoneId", arrivedAt).apply()
    }

    /** The owner has seen [stoneId]'s secret on [day]. */
    fun markSeen(context: Context, stoneId: String, day: Int) {
        val p = prefs(context)
        p.edit().putInt("seen.$stoneId", maxOf(day, p.getInt("seen.$stoneId", 0))).apply()
    }

    /** The secret of [stoneId] is solved: it has no more reminders. */
    fun markSolved(context: Context, stoneId: String) {
        prefs(context).edit().putBoolean("solved.$stoneId", true).apply()
        plan(context)
    }

    /** Whether [stoneId]'s open secret has a day the owner has not seen yet. */
    fun unseen(context: Context, stoneId: String, now: Long = System.currentTimeMillis()): Boolean {
        val p = prefs(context)
        if (p.getBoolean("solved.$stoneId", false) || !p.contains("arrived.$stoneId")) return false
        return SecretRules.dayAt(p.getLong("arrived.$stoneId", now), now) > p.getInt("seen.$stoneId", 0)
    }

    /** Whether the owner is still to be asked about these notifications. */
    fun shouldAsk(context: Context): Boolean = !prefs(context).getBoolean("asked", false)

    fun markAsked(context: Context) {
        prefs(context).edit().putBoolean("asked", true).apply()
    }

    /** The earliest reminder still ahead of [now] among the open secrets, or null. */
    private fun next(context: Context, now: ZonedDateTime): ZonedDateTime? {
        val p = prefs(context)
        return p.all.keys.filter { it.startsWith("arrived.") }
            .filterNot { p.getBoolean("solved." + it.removePrefix("arrived."), false) }
            .flatMap { SecretRules.reminderTimes(p.getLong(it, 0L), now) }
            .minOrNull()
    }

    private fun pending(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context, 7102, Intent(context, SecretReceiver::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /** Plans the next reminder, or cancels it when no open secret has one left. */
    fun plan(context: Context, now: ZonedDateTime = ZonedDateTime.now(ZoneId.systemDefault())) {
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        try {
            val at = next(context, now)
            if (at == null) alarms.cancel(pending(context))
            else alarms.setWindow(AlarmManager.RTC_WAKEUP, at.toInstant().toEpochMilli(),
                30 * 60 * 1000L, pending(context))
        } catch (t: Throwable) {
            Diagnostics.log(context, "secret.plan", t)
        }
    }

    /** Posts the reminder when notifications are allowed, then plans the next one. */
    fun fire(context: Context) {
        try {
            if (!StoneCalls.canNotify(context)) return
            val channel = NotificationChannel(CHANNEL, context.getString(R.string.secret_title),
                NotificationManager.IMPORTANCE_DEFAULT)
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
            StoneCalls.post(context, NOTIFY_ID, context.getString(R.string.secret_title),
                context.getString(R.string.secret_notif_text), calling = false, channel = CHANNEL)
        } catch (_: SecurityException) {
        } finally {
            plan(context)
        }
    }

    class SecretReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = fire(context.applicationContext)
    }
}
