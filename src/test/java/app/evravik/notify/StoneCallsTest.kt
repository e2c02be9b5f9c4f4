/*
 * Tests the stone's scheduled calls under Robolectric's AlarmManager and NotificationManager
 * shadows. Each test starts from a reset repository with notification permission granted, and
 * adopts a stone where it needs one. It then fires the next alarm or calls StoneCalls.fire
 * directly, and reads the posted notifications' titles and tap intents. MainActivity must request
 * the notification permission, and the trial reminder must wait for that permission and go out
 * once.
 */
package app.evravik.notify

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.evravik.MainActivity
import app.evravik.R
import app.evravik.data.local.StoneRepository
import app.evravik.domain.usecase.DAY_MS
import app.evravik.domain.usecase.adopt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoneCallsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * Getters look up again on each use, so titles lists the notifications posted up to that
     * moment.
     */
    private val repo get() = StoneRepository.get(ctx)
    private val manager get() = ctx.getSystemService(NotificationManager::class.java)!!
    private val alarms get() = shadowOf(ctx.getSystemService(AlarmManager::class.java))
    private val titles get() = shadowOf(manager).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    @Before fun setUp() {
        repo.reset()
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** The repository outlives the test in this sandbox. */
    @After fun tearDown() = repo.reset()

    @Test fun theScheduledCallOpensTheCallingMode() {
        repo.update { it.adopt("Kim", "Rocky", 1L) }
        StoneCalls.schedule(ctx)
        // Fires the next planned alarm, then idles the main looper so work it posted runs before
        // the checks.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        shadowOf(Looper.getMainLooper()).idle()
        val call = shadowOf(manager).allNotifications.single()
        // The title comes from the notif_titles array, and tapping opens MainActivity with the
        // stone_calling extra that switches on calling mode.
        assertTrue(call.extras.getString(Notification.EXTRA_TITLE) in ctx.resources.getStringArray(R.array.notif_titles))
        val tap = shadowOf(call.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertTrue(tap.getBooleanExtra("stone_calling", false))
        // The call plans the next one.
        assertNotNull(alarms.peekNextScheduledAlarm())
    }

    @Test fun theAppAsksForNotificationsWhereItPlansTheCalls() {
        shadowOf(ctx).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            scenario.onActivity {
                // With the permission denied, launching must request exactly POST_NOTIFICATIONS.
                assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission?.requestedPermissions?.toList())
            }
        }
    }

    @Test fun theTrialReminderGoesOutOnceWhenItMayBeShown() {
        // Two days of the trial left.
        repo.update { it.adopt("Kim", "Rocky", 1L, now = System.currentTimeMillis() - 26 * DAY_MS) }
        val reminder = ctx.getString(R.string.notif_reminder_title)
        // While the permission is denied, firing posts nothing and leaves trialReminderSent false,
        // so the reminder stays owed.
        shadowOf(ctx).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        StoneCalls.fire(ctx)
        assertTrue(titles.isEmpty())
        assertFalse(repo.data.value.trialReminderSent)

        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        StoneCalls.fire(ctx)
        assertTrue(reminder in titles)
        assertTrue(repo.data.value.trialReminderSent)
        // After the shade is cleared, a third fire posts one notification, and it isn't the
        // reminder, because the sent flag holds.
        manager.cancelAll()
        StoneCalls.fire(ctx)
        assertEquals(1, titles.size)
        assertFalse(reminder in titles)
    }
}
