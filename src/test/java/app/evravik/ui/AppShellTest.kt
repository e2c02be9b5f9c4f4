/*
 * Drives MainActivity under Robolectric against StubServer. Each test seeds StoneRepository,
 * launches the activity, then waits on the repository, the Compose tree, toasts, or StubServer's
 * owners and log for the outcome. setUp clears FileProvider's root cache, starts StubServer,
 * grants notifications and resets the repository before any launch, so each test begins from empty
 * stored data. Owners are made directly through Api.register, and confirmation links and login
 * codes are read from the lines StubServer writes to its log. Every scenario launched is kept in
 * launched so tearDown can close it.
 */
package app.evravik.ui

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Color
import androidx.core.content.FileProvider
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.evravik.MainActivity
import app.evravik.R
import app.evravik.data.local.StoneRepository
import app.evravik.data.remote.Api
import app.evravik.domain.model.Account
import app.evravik.domain.usecase.adopt
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import stubserver.pay

/** EvraVikApp's duties, banners and dialogs, from MainActivity against the server stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ColorSpaceBitmap::class])
class AppShellTest {
    /**
     * An empty rule attaches to whatever activity launch() starts, so a test can seed the
     * repository before the activity exists.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val repo = StoneRepository.get(ctx)

    @Before fun setUp() {
        // FileProvider keeps its roots from an earlier test's data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        StubServer.start()
        // Otherwise the app's start asks for notifications, and that request is the first activity started.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Each test builds its starting state with repo.update on top of this empty data.
        repo.reset()
    }

    // A scenario left open keeps its activity composing into the next test.
    @After fun tearDown() = launched.forEach { it.close() }

    /**
     * Gives a fresh address on each call: "s", then the first eight characters of a random UUID.
     * Registrations made by different tests or calls then don't run into an address already taken.
     */
    private fun email() = "s${UUID.randomUUID().toString().take(8)}@example.org"
    /**
     * Returns every confirmation-link line StubServer logged for this address, in log order. The
     * link itself is the text after the last ": ", so last() gives the newest link.
     */
    private fun links(email: String) = StubServer.log.filter { it.startsWith("confirmation link for $email") }
    private fun text(id: Int) = ctx.getString(id)
    /**
     * Polls for up to 15 seconds. Each poll first runs the main looper's pending tasks, so work
     * posted there makes progress before condition is checked.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }
    private val launched = mutableListOf<ActivityScenario<MainActivity>>()
    /**
     * With no argument this is a plain start. Tests pass their own intent for deep links or
     * extras.
     */
    private fun launch(intent: Intent = Intent(ctx, MainActivity::class.java)) = ActivityScenario.launch<MainActivity>(intent).also { launched += it }

    /** An owner on the server, and its account as the app stores it. */
    private fun owner(confirmed: Boolean): Account = runBlocking {
        val email = email()
        // The owner is registered straight through Api, so the app never takes part in this
        // sign-up. res carries the server's owner id and token.
        val res = Api.register(Api.RegisterReq("Kim", email, "1990-05-01", "en", true))
        // Fetching the newest confirmation link marks the owner confirmed on StubServer; the
        // response body is read and dropped.
        if (confirmed) URL(links(email).last().substringAfterLast(": ")).readBytes()
        // Builds the account as the app would store it: the same email and birth date, the id and
        // token from registration, and confirmed matching whether the link was opened.
        Account(email, "1990-05-01", "", "en", res.ownerId, res.token, confirmed)
    }

    @Test fun syncRegistersTheOwnerAndStoresItsToken() {
        // Only a local account without an owner id or token is seeded, so the app's start has to
        // register it and store the returned token.
        repo.update { it.copy(ownerName = "Kim", account = Account(email(), "1990-05-01", "", "en")) }
        launch()
        waitFor { repo.data.value.account?.token != null }
        // Checks that the stored owner id exists among StubServer's owners. This shows the
        // registration reached the server and was not only written locally.
        assertTrue(StubServer.owners.containsKey(repo.data.value.account!!.ownerId))
    }

    @Test fun aTakenAddressOffersTheLogin() {
        // The address is already registered on StubServer, but it is stored locally with no token,
        // so the app's registration attempt meets a taken address.
        val taken = owner(confirmed = false).email
        repo.update { it.copy(account = Account(taken, "1990-05-01", "", "en")) }
        launch()
        waitFor { compose.onAllNodes(hasText(text(R.string.reg_email_taken))).fetchSemanticsNodes().isNotEmpty() }
        // Choosing another address drops the local account and swaps the taken-address message for
        // the login screen.
        compose.onNodeWithText(text(R.string.login_other_email)).performClick()
        compose.waitForIdle()
        assertNull(repo.data.value.account)
        compose.onNodeWithText(text(R.string.reg_email_taken)).assertDoesNotExist()
        compose.onNodeWithText(text(R.string.login_intro)).assertExists()
    }

    @Test fun aCheckoutLinkSettlesThePaidOrder() {
        val account = owner(confirmed = true)
        // The order is created and paid on StubServer before launch, so the app only has to settle
        // an order that is already paid.
        val order = runBlocking { Api.checkout(account.token!!, Api.CheckoutReq("adoption_unlock")) }
        StubServer.pay(order.orderId)
        repo.update { it.copy(account = account, pendingOrders = listOf(order.orderId)) }
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("evravik://checkout?o=${order.orderId}"), ctx, MainActivity::class.java))
        // Settling must both empty pendingOrders and set unlocked, the effect of the
        // adoption_unlock product.
        waitFor { repo.data.value.pendingOrders.isEmpty() && repo.data.value.unlocked }
        waitFor { ShadowToast.getTextOfLatestToast() == text(R.string.pay_done) }
    }

    @Test fun aCancelledCheckoutIsForgotten() {
        // There is no account, and StubServer never created this order id. The s=cancel parameter
        // alone must make the app drop the pending order.
        repo.update { it.copy(pendingOrders = listOf("ord_cancelled")) }
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("evravik://checkout?o=ord_cancelled&s=cancel"), ctx, MainActivity::class.java))
        waitFor { repo.data.value.pendingOrders.isEmpty() }
    }

    @Test fun theConfirmBannerResendsAndChecks() {
        val account = owner(confirmed = false)
        repo.update { it.copy(account = account) }
        launch()
        waitFor { compose.onAllNodes(hasText(text(R.string.confirm_pending))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text(R.string.confirm_resend)).performClick()
        // owner() already caused one confirmation link, so the resend shows up as the second link
        // for this address.
        waitFor { links(account.email).size == 2 }
        waitFor { ShadowToast.getTextOfLatestToast() == text(R.string.confirm_resent) }
        // Opening the newest link confirms the owner on StubServer. The check button must then
        // fetch that state and mark the stored account confirmed.
        URL(links(account.email).last().substringAfterLast(": ")).readBytes()
        compose.onNodeWithText(text(R.string.confirm_check)).performClick()
        waitFor { repo.data.value.account?.confirmed == true }
        waitFor { ShadowToast.getTextOfLatestToast() == text(R.string.confirm_done) }
        compose.onNodeWithText(text(R.string.confirm_pending)).assertDoesNotExist()
    }

    @Test fun anUpdateInTheFeedIsOfferedAndDownloaded() {
        // Package installs are allowed up front, and the test expects the install intent as the
        // next started activity.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        launch()
        waitFor { compose.onAllNodes(hasText(text(R.string.update_title))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text(R.string.update_install)).performClick()
        waitFor { shadowOf(ctx as Application).peekNextStartedActivity() != null }
        val install = shadowOf(ctx as Application).nextStartedActivity
        // The started intent carries the APK MIME type, the type Android's package installer
        // handles.
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test fun theProfileDialogSavesTheBirthDate() {
        // The birth date is cleared and the profile marked incomplete both locally and on
        // StubServer, so the profile dialog is already showing at launch.
        val account = owner(confirmed = true).copy(birthDate = "", profileComplete = false)
        StubServer.owners.getValue(account.ownerId!!).profileComplete = false
        repo.update { it.copy(account = account) }
        launch()
        compose.onNodeWithText(text(R.string.profile_title)).assertExists()
        compose.onNodeWithText(text(R.string.reg_birth_pick)).performClick()
        compose.onNodeWithContentDescription("Switch to text input mode", substring = true).performClick()
        // In text mode the date field takes digits as month, day, year: 05, 01, 1990 is stored as
        // 1990-05-01, as the wait below expects.
        compose.onNode(hasText("Date", substring = true)).performTextInput("05011990")
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText(text(R.string.profile_submit)).performClick()
        waitFor { repo.data.value.account?.birthDate == "1990-05-01" && repo.data.value.account?.profileComplete == true }
        waitFor { compose.onAllNodes(hasText(text(R.string.profile_title))).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun locationConsentIsAskedOnceConfirmedAndThenThePlaceIsReported() {
        val account = owner(confirmed = true)
        // Coarse permission plus a fresh last-known fix from the network provider lets the app
        // read a place once consent is given.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(ctx.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 52.517; longitude = 13.389; time = System.currentTimeMillis()
        })
        repo.update { it.copy(account = account) }
        launch()
        compose.onNodeWithText(text(R.string.loc_title)).assertExists()
        compose.onNodeWithText(text(R.string.loc_yes)).performClick()
        compose.waitForIdle()
        // Compared with true, so an unanswered (null) or refused consent both fail.
        assertEquals(true, repo.data.value.locationConsent)
        compose.onNodeWithText(text(R.string.loc_title)).assertDoesNotExist()
        waitFor { StubServer.owners.getValue(account.ownerId!!).position != null }
        // The latitude given, 52.517, arrives on StubServer as 52.52, two decimal places.
        assertEquals(52.52, StubServer.owners.getValue(account.ownerId!!).position!!.lat, 1e-9)
    }

    /**
     * Opens the drawer, scrolls to item, clicks it, then presses yes. yes is matched only inside a
     * dialog, so a label shared with the drawer item, as with log out, can't hit the drawer again.
     */
    private fun fromDrawer(item: Int, yes: Int) {
        compose.onNodeWithContentDescription(text(R.string.menu_open)).performClick()
        compose.onNodeWithText(text(item)).performScrollTo().performClick()
        compose.onNode(hasText(text(yes)) and hasAnyAncestor(isDialog())).performClick()
        compose.waitForIdle()
    }

    @Test fun thePileAndLogOutAreConfirmed() {
        // Pebbles and Rocky are adopted. The second update makes the first stone, Pebbles,
        // current, so Pebbles is the one put on the pile and Rocky stays.
        repo.update { it.adopt("Kim", "Pebbles", 7L).adopt("Kim", "Rocky", 8L).copy(locationConsent = false) }
        repo.update { it.copy(account = owner(confirmed = true), currentStoneId = it.stones.first().id) }
        launch()
        compose.onNodeWithContentDescription(text(R.string.menu_open)).performClick()
        compose.onNodeWithText(text(R.string.pile_put)).performClick()
        val yes = compose.onNode(hasText(text(R.string.pile_yes)) and hasAnyAncestor(isDialog())).assertExists()
        // The pile opens and moves on every frame: the clock goes by hand while it shows.
        compose.mainClock.autoAdvance = false
        yes.performClick()
        // 50 ms in, the stone is still falling, so its black outline sits above the count label.
        compose.mainClock.advanceTimeBy(50)
        // The stone just put on the pile tumbles in from above it (its outline above the count) into its place.
        val count = compose.onNodeWithText(ctx.resources.getQuantityString(R.plurals.pile_count, 1, 1)).fetchSemanticsNode().boundsInWindow
        // Counts black shapes in the window, taken with drawn(), whose visible part ends above the
        // count label's top edge.
        fun outlinesAbove(): Int { var n = 0; launched.last().onActivity { a -> n = a.drawn().count { it.color == Color.BLACK && it.visible.bottom < count.top } }; return n }
        assertTrue(outlinesAbove() > 0)
        // After 3 more seconds the fall is over, so no outline remains above the count.
        compose.mainClock.advanceTimeBy(3_000)
        assertEquals(0, outlinesAbove())
        compose.onNodeWithText(ctx.resources.getQuantityString(R.plurals.pile_count, 1, 1)).assertExists()
        assertEquals(listOf("Rocky"), repo.data.value.stones.map { it.name })
        assertEquals("Pebbles", repo.data.value.pile.single().name)
        compose.onNodeWithText(text(R.string.back)).performClick()
        // The clock is advanced by hand past leaving the pile before autoAdvance is turned back
        // on.
        compose.mainClock.advanceTimeBy(1_000)
        compose.mainClock.autoAdvance = true
        fromDrawer(R.string.menu_logout, R.string.menu_logout)
        assertNull(repo.data.value.account)
        // Logging out clears both the account and the local stones.
        assertTrue(repo.data.value.stones.isEmpty())
    }

    @Test fun switchingTheAccountIsConfirmedAndTheLoginTakesTheOwnerIn() {
        val account = owner(confirmed = true)
        repo.update { it.adopt("Kim", "Pebbles", 7L).copy(account = account, locationConsent = false) }
        launch()
        // Waits until the stone is on the server. Only then can the login after the switch, which
        // empties local stones, bring Pebbles back.
        waitFor { repo.data.value.stones.single().onServer }
        fromDrawer(R.string.menu_login, R.string.switch_yes)
        assertNull(repo.data.value.account)
        assertTrue(repo.data.value.stones.isEmpty())
        compose.onNode(hasText(text(R.string.reg_email)) and hasSetTextAction()).performTextInput(account.email)
        compose.onNodeWithText(text(R.string.login_send)).performClick()
        waitFor { StubServer.log.any { it.startsWith("login code for ${account.email}") } }
        // The code is the text after the last ": " of the newest login-code line for this address.
        val code = StubServer.log.last { it.startsWith("login code for ${account.email}") }.substringAfterLast(": ")
        // Requiring an editable node picks the input field over any other node showing the same
        // label.
        val codeField = hasText(text(R.string.login_code)) and hasSetTextAction()
        waitFor { compose.onAllNodes(codeField).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(codeField).performTextInput(code)
        compose.onNode(hasText(text(R.string.login_submit)) and hasClickAction()).performClick()
        // Pebbles reappearing shows the login fetched the owner's stones from StubServer.
        waitFor { repo.data.value.stones.singleOrNull()?.name == "Pebbles" }
        assertEquals(account.ownerId, repo.data.value.account?.ownerId)
        assertEquals(text(R.string.login_welcome), ShadowToast.getTextOfLatestToast())
    }

    @Test fun theCallingModeShowsAndIsSeen() {
        repo.update { it.adopt("Kim", "Pebbles", 7L) }
        // The stone_calling extra opens calling mode. OK dismisses it, and the stone must still be
        // there afterwards.
        launch(Intent(ctx, MainActivity::class.java).putExtra("stone_calling", true))
        compose.onNodeWithText(text(R.string.calling_said)).assertExists()
        compose.onNodeWithText("OK").performClick()
        compose.waitForIdle()
        compose.onNodeWithText(text(R.string.calling_said)).assertDoesNotExist()
        assertFalse(repo.data.value.stones.isEmpty())
    }
}
