/*
 * The stone's call: once a day one alarm fires CallReceiver, which posts the call (its tap opens
 * MainActivity in the calling mode), posts the trial reminder once when it is due, and plans the
 * next call. Like StoneNewsAlarm, one fixed PendingIntent carries the alarm, so scheduling again
 * replaces it.
 */
package app.evravik.notify

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.evravik.MainActivity
import app.evravik.R
import app.evravik.data.local.Diagnostics
import app.evravik.data.local.StoneRepository
import app.evravik.domain.usecase.reminderDue
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Der Stein ruft an (📞): einmal täglich um [CALL_HOUR] Uhr in der Zeitzone des Handys.
 * Der Tap öffnet die [MainActivity] im Anrufmodus (Extra [EXTRA_CALLING]).
 */
object StoneCalls {

    private const val CHANNEL = "stone_calls"
    /** Fixed ids: a new call replaces the last one, and so does a reminder. */
    private const val CALL_ID = 4343
    private const val REMINDER_ID = 4344
    /** The extra MainActivity reads to turn on the calling mode. */
    const val EXTRA_CALLING = "stone_calling"
    const val CALL_HOUR = 18

    /** Whether notifications can be shown: the permission (asked for from API 33) and the app's switch. */
    fun canNotify(context: Context): Boolean =
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) &&
            NotificationManagerCompat.from(context).areNotificationsEnabled()

    /** PURE: the next call, today at [CALL_HOUR] if that is still ahead, else tomorrow. */
    fun nextCall(now: ZonedDateTime): ZonedDateTime {
        val today = now.toLocalDate().atTime(CALL_HOUR, 0).atZone(now.zone)
        return if (now.isBefore(today)) today else today.plusDays(1)
    }

    private fun pending(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context, 7101, Intent(context, CallReceiver::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /** Plans the next call; the window leaves the system free to batch it. */
    fun schedule(context: Context, now: ZonedDateTime = ZonedDateTime.now(ZoneId.systemDefault())) {
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        try {
            alarms.setWindow(AlarmManager.RTC_WAKEUP, nextCall(now).toInstant().toEpochMilli(),
                30 * 60 * 1000L, pending(context))
        } catch (t: Throwable) {
            Diagnostics.log(context, "calls.schedule", t)
        }
    }

    private fun ensureChannel(context: Context) {
        val channel = NotificationChannel(CHANNEL, context.getString(R.string.notif_channel),
            NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = context.getString(R.string.notif_channel_desc)
        }
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /** Posts a notification on [channel] whose tap opens MainActivity, in the calling mode when [calling]. */
    internal fun post(context: Context, id: Int, title: String, text: String, calling: Boolean, channel: String = CHANNEL) {
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        if (calling) intent.putExtra(EXTRA_CALLING, true)
        // The request code is the notification id, so the call's tap and the reminder's stay apart.
        val tap = PendingIntent.getActivity(context, id, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_stat_stone)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(id, notification)
    }

    /**
     * Der Anruf: mit einem Stein ruft er an; eine fällige Probezeit-Erinnerung geht einmal
     * mit. Danach wird der nächste Anruf geplant.
     */
    fun fire(context: Context) {
        try {
            // Without permission nothing is posted and the reminder stays due for a later call.
            if (!canNotify(context)) return
            ensureChannel(context)
            val repo = StoneRepository.get(context)
            if (repo.data.value.stones.isNotEmpty()) {
                // The title changes with the day.
                val titles = context.resources.getStringArray(R.array.notif_titles)
                post(context, CALL_ID, titles[LocalDate.now().dayOfYear % titles.size],
                    context.getString(R.string.notif_text), calling = true)
            }
            if (repo.data.value.reminderDue()) {
                post(context, REMINDER_ID, context.getString(R.string.notif_reminder_title),
                    context.getString(R.string.notif_reminder_text), calling = false)
                repo.update { it.copy(trialReminderSent = true) }
            }
        } catch (_: SecurityException) {
            // Recht inzwischen entzogen: still
        } finally {
            schedule(context)
        }
    }

    class CallReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = fire(context.applicationContext)
    }
}
