/*
 * Runs MainActivity signed in as Ann against StubServer, and checks trade, radar, world map,
 * journey and walk. It uses the UI together with Robolectric's shadows for location, sensors and
 * the main looper. start seeds the repository, grants the given permissions, runs an optional
 * before step and launches the activity, and close ends that activity after each test. The second
 * party is a NearbyTrade or NearbyRadar running in the same process under another owner. Because
 * work is timed on the main looper or goes to StubServer, settle advances the looper clock in
 * one-second steps until a check holds.
 */
package app.evravik.ui

import android.Manifest
import android.app.Application
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.evravik.MainActivity
import app.evravik.data.local.StoneRepository
import app.evravik.data.location.Whereabouts
import app.evravik.data.nearby.ApiTradeServer
import app.evravik.data.nearby.NearbyRadar
import app.evravik.data.nearby.NearbyTrade
import app.evravik.data.remote.Api
import app.evravik.domain.model.Account
import app.evravik.domain.model.Stone
import app.evravik.domain.usecase.currentStone
import app.evravik.ui.trade.tradePermissions
import java.net.URL
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import stubserver.StubServer

/** Out in the world, from MainActivity: trade, radar, map and journey, and the walk. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp", shadows = [ColorSpaceBitmap::class])
class WorldTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Fetched once per test instance; setUp resets it because the repository outlives the test.
     */
    private val repo = StoneRepository.get(app)

    /**
     * Kept so that close can end the activity after each test; it stays null if a test fails
     * before start.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun setUp() {
        StubServer.start()
        repo.reset()
    }

    @After fun close() { scenario?.close() }

    /** A confirmed owner on the server stand-in with one adopted stone. */
    private fun owner(name: String): Pair<Account, Stone> = runBlocking {
        val email = "w${UUID.randomUUID().toString().take(8)}@example.org"
        val res = Api.register(Api.RegisterReq(name, email, "1990-05-01", "en", true))
        // Confirms the owner by fetching the confirmation link from StubServer's log; readBytes
        // sends the request, and the body is discarded.
        URL(StubServer.log.last { it.startsWith("confirmation link for $email") }.substringAfterLast(": ")).readBytes()
        // The account carries the registration's owner id and token and is marked confirmed; the
        // stone is adopted on the server, so it exists there as well.
        Account(email, "1990-05-01", "", "en", res.ownerId, res.token, true) to
            Api.adopt(res.token, Api.AdoptReq("$name's stone", 7L)).toStone()
    }

    /** This phone, signed in as Ann with her stone and location consented; the app then starts. */
    private fun start(vararg permissions: String, before: () -> Unit = {}): Pair<Account, Stone> {
        val (account, stone) = owner("Ann")
        // Writes Ann's account, with her stone as the current one and location consent given, so
        // the app opens at home.
        repo.update { it.copy(ownerName = "Ann", account = account, stones = listOf(stone), currentStoneId = stone.id, locationConsent = true) }
        shadowOf(app).grantPermissions(*permissions)
        // before runs after the data and permissions are in place but before launch; the map test
        // reports its positions there.
        before()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        return account to stone
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun menu(item: String) {
        // Matches the menu button by its English description, so these tests depend on English
        // strings.
        compose.onNodeWithContentDescription("Open menu").performClick()
        compose.onNodeWithText(item).performScrollTo().performClick()
    }
    /**
     * Matches text anywhere inside a node, not only whole node texts.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Runs the main thread on, a second at a time, until [done]. */
    private fun settle(done: () -> Boolean) {
        // At most 60 rounds, so up to 60 seconds of main looper time pass before the final
        // assertion fails.
        repeat(60) {
            compose.waitForIdle()
            if (done()) return
            // Advances the paused looper's clock by one second, running any work delayed up to
            // then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // A short real wait lets work on other threads go on before the next check.
            Thread.sleep(20)
        }
        assertTrue(done())
    }

    @Test fun tradeWithSomeoneNearbyThroughTheServer() {
        val (ben, theirs) = owner("Ben")
        val (_, mine) = start(*tradePermissions())
        // Ben's side is his own NearbyTrade with his stone and a trade server that uses his token,
        // started in this process next to Ann's app.
        val other = NearbyTrade(app, theirs, "Ben", ApiTradeServer { ben.token }) {}
        other.start()
        tap("Trade")
        // Ann's trade screen shows Ben's offer; then both sides confirm, Ann by the button and Ben
        // through confirm().
        settle { shows("from Ben") }
        compose.onNodeWithText("Confirm trade").performClick()
        other.confirm()
        settle { shows("Trade done.") && other.state.value is NearbyTrade.State.Done }
        // Ben received Ann's stone. Ann now holds Ben's stone as current, marked onServer, and her
        // own is gone.
        assertEquals(mine.id, (other.state.value as NearbyTrade.State.Done).received.id)
        compose.onNodeWithText("Done").performClick()
        val now = repo.data.value.currentStone()!!
        assertTrue(now.id == theirs.id && now.onServer && repo.data.value.stones.none { it.id == mine.id })
        compose.onNodeWithText("Ben's stone").assertExists()
        other.stop()
    }

    @Test fun aStoneInCustodyIsNotTraded() {
        val (account, _) = start()
        // The trial start is moved back 28 days after the app has started; the custody message
        // appears once Trade is opened.
        StubServer.owners.getValue(account.ownerId!!).trialStartedAt -= 28 * StubServer.DAY_MS
        tap("Trade")
        settle { shows("A stone in custody cannot be traded.") }
    }

    @Test fun radarShowsAStoneNearby() {
        start(*tradePermissions())
        // The other phone's radar runs with a Basalt stone; the label expected on Ann's radar
        // carries that kind and the 12 given here.
        val other = NearbyRadar(app, Stone("x", 9L, 12, "Basalt", 0L))
        other.start()
        menu("Radar")
        settle { shows("Basalt · No. 12") }
        other.stop()
    }

    private fun at(lat: Double, lon: Double) {
        val lm = app.getSystemService(LocationManager::class.java)
        // Enables the network provider and gives it a position stamped with the current time.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = lat; longitude = lon; time = System.currentTimeMillis()
        })
        // Reports the position at once through Whereabouts with force = true, blocking until done,
        // so the two positions arrive in order.
        runBlocking { Whereabouts.report(app, repo, force = true) }
    }

    @Test fun mapAndJourneyFromReportedPositions() {
        start(Manifest.permission.ACCESS_COARSE_LOCATION) {
            // Both positions are reported before launch, so the journey already holds two points,
            // expected to read as 504 km travelled.
            at(52.52, 13.40)
            at(48.14, 11.58)
        }
        menu("World map")
        settle { shows("in the world") }
        compose.onNodeWithText("Back").performClick()
        menu("Journey")
        settle { shows("km travelled") }
        compose.onNodeWithText("504 km travelled").assertExists()
        // No land (the theme's surfaceVariant) shows above the map, over the title and banners.
        val title = compose.onNodeWithText("Journey of", substring = true).fetchSemanticsNode().boundsInWindow
        scenario!!.onActivity { activity ->
            val land = activity.drawn().filter { it.color == Color.rgb(0xE9, 0xE2, 0xD3) }
            // isNotEmpty makes sure land was drawn at all, so none cannot pass on an empty list.
            // Every piece of land must start below the bottom of the title.
            assertTrue(land.isNotEmpty() && land.none { it.visible.top < title.bottom })
        }
    }


    @Test fun walkCountsSteps() {
        val sm = app.getSystemService(SensorManager::class.java)
        // The step counter sensor is added before launch so that the walk screen can find one.
        val counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        shadowOf(sm).addSensor(counter)
        start(Manifest.permission.ACTIVITY_RECOGNITION)
        tap("Walk")
        compose.onNodeWithText("Start walk").performClick()
        compose.waitForIdle()
        // The counter reports a running total, 1000 then 1042, and the walk shows the difference,
        // 1042 − 1000 = 42 steps.
        for (total in listOf(1000f, 1042f)) shadowOf(sm).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(counter).setValues(floatArrayOf(total)).build())
        compose.onNodeWithText("42 steps").assertExists()
        compose.onNodeWithText("End walk").performClick()
        compose.onNodeWithText("You walked 42 steps.").assertExists()
    }
}
