/*
 * Drives MainActivity under Robolectric against StubServer, an in-process server that the tests
 * also read and change directly. It checks adoption, eye purchases, gift mail and redemption, and
 * the custody unlock. Each test seeds an account, and often a stone, on both StubServer and the
 * app's StoneRepository before launch. It then steps the Compose UI and waits with until for
 * repository or StubServer state. A checkout leaves an order in pendingOrders, and StubServer.pay
 * marks it paid. Moving the activity to STARTED and back to RESUMED, as on return from the payment
 * tab, lets the app take up the result.
 */
package app.evravik.ui

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.evravik.MainActivity
import app.evravik.R
import app.evravik.data.billing.Payments
import app.evravik.data.billing.Shop
import app.evravik.data.local.StoneRepository
import app.evravik.data.remote.Api
import app.evravik.domain.model.Account
import app.evravik.domain.usecase.currentStone
import app.evravik.domain.usecase.inCustody
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.StubServer
import stubserver.pay

/** Adopting, eyes, gifts and paying, from the app's start against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp-xxhdpi")
class PurchasesTest {
    /**
     * The rule creates no activity itself. Each test launches MainActivity with ActivityScenario,
     * and the rule attaches to that activity's composition.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter, so each use fetches the application context anew instead of keeping one from
     * construction.
     */
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The repository outlives a test, which is why start resets it before each one.
     */
    private val repo get() = StoneRepository.get(ctx)
    private fun s(id: Int) = ctx.getString(id)
    /**
     * onNodeWithText fails unless exactly one node matches, so the text must be unique on screen
     * when this is used.
     */
    private fun click(id: Int) = compose.onNodeWithText(s(id)).performClick()
    /**
     * Polls for up to 10 000 ms. Each poll first runs everything queued on Robolectric's paused
     * main looper, so posted callbacks and resumed coroutines happen before the check.
     */
    private fun until(what: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); what() }

    @Before fun start() {
        // StubServer runs for each test; its owners, stones, orders and log are read and changed
        // directly below.
        StubServer.start()
        // Otherwise the app's start asks for notifications, and that request is the first activity started.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Clears what an earlier test left in the shared repository.
        repo.reset()
    }

    /** A confirmed owner on the stand-in, whose account the app holds. */
    private fun owner(): Api.RegisterRes = runBlocking {
        // Builds a fresh address on each call from k plus the first 8 characters of a random UUID,
        // so two registrations, as in the gift test, do not clash.
        val email = "k${UUID.randomUUID().toString().take(8)}@example.org"
        val res = Api.register(Api.RegisterReq("Kim", email, "1990-05-01", "en", true))
        // Confirmation is set straight on StubServer's owner record instead of going through a
        // mailed link.
        StubServer.owners.getValue(res.ownerId).confirmed = true
        // The app receives the same email, owner id and token, so it starts signed in as this
        // owner.
        repo.update {
            it.copy(ownerName = "Kim", locationConsent = false,
                account = Account(email, "1990-05-01", "", "en", res.ownerId, res.token, confirmed = true))
        }
        res
    }

    /**
     * Chooses the Granite kind and presses rep_adopt; each test handles the naming step that
     * follows on its own.
     */
    private fun pickKindAndName() {
        compose.onNodeWithText("Granite").performClick()
        click(R.string.rep_adopt)
    }

    @Test fun theFirstStoneIsFree() {
        ActivityScenario.launch(MainActivity::class.java).use {
            pickKindAndName()
            // The keeper names themself first.
            compose.onNodeWithText(s(R.string.adopt_button)).assertIsNotEnabled()
            compose.onNodeWithText(s(R.string.adopt_owner_label)).performTextInput("Kim")
            click(R.string.adopt_button)
            // With a name typed and no stone yet, adoption completes at once: the result is one
            // granite stone and no pending order, so no checkout was started.
            val d = repo.data.value
            assertEquals("Kim", d.ownerName)
            assertEquals(listOf("granite"), d.stones.map { it.kind })
            assertTrue(d.pendingOrders.isEmpty())
        }
    }

    @Test fun anotherStoneIsBoughtAfterTheWaiverAndAdoptedOncePaid() {
        val res = owner()
        // The free stone is adopted on StubServer before launch, so the app learns of it only
        // through its sync.
        runBlocking { Api.adopt(res.token, Api.AdoptReq("First", 1L)) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // The sync brings the free stone the server holds: the next one needs a purchase.
            until { repo.data.value.stones.size == 1 }
            // With a stone to go back to, cancelling the naming leads home.
            pickKindAndName()
            click(R.string.settings_cancel)
            // Add stone in the drawer restarts the same kind-and-name flow, which this time ends
            // in a purchase.
            drawer(R.string.add_stone)
            pickKindAndName()
            click(R.string.adopt_button)
            // The waiver comes before the first checkout; cancelled, nothing is bought.
            compose.onNode(hasText(s(R.string.settings_cancel)) and hasAnyAncestor(isDialog())).performClick()
            // Cancelling records no waiver time, so the next press of adopt_button shows the
            // dialog again.
            assertNull(repo.data.value.withdrawalWaiverAt)
            click(R.string.adopt_button)
            click(R.string.pay_waiver_ok)
            // Accepting the waiver starts a checkout: the order id appears in pendingOrders, and
            // StubServer holds it with the product extra_stone.
            until { repo.data.value.pendingOrders.isNotEmpty() }
            val order = repo.data.value.pendingOrders.single()
            assertEquals("extra_stone", StubServer.orders.getValue(order).productId)
            // The payment page opens in a tab.
            until { shadowOf(ctx as Application).peekNextStartedActivity() != null }
            // nextStartedActivity takes the intent that peek only looked at; its data path is
            // /pay/ followed by the order id.
            assertEquals("/pay/$order", shadowOf(ctx as Application).nextStartedActivity.data!!.path)
            // Unpaid, the stone waits; paid (test code only), it is adopted on the return.
            assertEquals(1, repo.data.value.stones.size)
            StubServer.pay(order)
            // STARTED then RESUMED takes the activity through a pause and a resume, as when the
            // user returns from the payment tab. After that, the paid order turns into the second
            // stone and pendingOrders empties.
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            until { repo.data.value.stones.size == 2 }
            assertEquals("granite", repo.data.value.stones.last().kind)
            assertTrue(repo.data.value.pendingOrders.isEmpty())
        }
    }

    /** The owner's stone on the stand-in, held by the app too, so that it opens at home. */
    private fun serverStone(res: Api.RegisterRes): Api.StoneDto = runBlocking {
        // withdrawalWaiverAt is set, so the checkouts in the tests that use this stone start
        // without the waiver dialog.
        Api.adopt(res.token, Api.AdoptReq("Rocky", 1L)).also { dto ->
            repo.update { it.copy(stones = listOf(dto.toStone()), currentStoneId = dto.id, withdrawalWaiverAt = 1L) }
        }
    }

    private fun drawer(item: Int) {
        // Waits for the menu button to exist, then opens the drawer and presses the entry with the
        // given string.
        until { compose.onAllNodesWithContentDescription(s(R.string.menu_open)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(s(R.string.menu_open)).performClick()
        click(item)
    }

    @Test fun anOwnedEyeIsWornOnTheServerAndAnotherBought() {
        val res = owner()
        val stone = StubServer.stones.getValue(serverStone(res).id)
        // The server stone is left owning only the eye three and wearing none, before the app
        // syncs it.
        stone.eyes.clear(); stone.eyes += "three"; stone.wornEye = null
        ActivityScenario.launch(MainActivity::class.java).use {
            // Waits for the sync to copy that eye list into the local current stone.
            until { repo.data.value.currentStone()!!.eyes == listOf("three") }
            compose.onNodeWithText(s(R.string.nav_eyes)).performScrollTo().performClick()
            click(R.string.eye_wear)
            // Completes only when StubServer records the eye as worn and the local stone no longer
            // has eyePending.
            until { stone.wornEye == "three" && !repo.data.value.currentStone()!!.eyePending }
            // More than one eye offers eye_buy, so the first is pressed. The order must name the
            // product eyes_wobbly and this stone's id.
            compose.onAllNodesWithText(s(R.string.eye_buy))[0].performClick()
            until { repo.data.value.pendingOrders.isNotEmpty() }
            val order = StubServer.orders.getValue(repo.data.value.pendingOrders.single())
            assertEquals("eyes_wobbly" to stone.id, order.productId to order.stoneId)
        }
    }

    @Test fun aGiftGoesByMailAndItsCodeIsRedeemedOnce() {
        val res = owner()
        serverStone(res)
        // Another keeper's gift code, for the app to redeem.
        val code = runBlocking {
            val other = Api.register(Api.RegisterReq("Ann", "a${UUID.randomUUID().toString().take(8)}@example.org", "1990-05-01", "en", true))
            StubServer.owners.getValue(other.ownerId).confirmed = true
            val o = Api.checkout(other.token, Api.CheckoutReq("gift_stone", gift = Api.CheckoutGift("friend@example.org")))
            StubServer.pay(o.orderId)
            Api.order(other.token, o.orderId)
            StubServer.log.last { it.startsWith("gift code for friend@example.org") }.substringAfterLast(": ")
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            drawer(R.string.gift_open)
            // The recipient's name may stay empty.
            compose.onNodeWithText(s(R.string.gift_email)).performTextInput("pat@example.org")
            click(R.string.gift_buy)
            until { repo.data.value.pendingOrders.isNotEmpty() }
            val order = StubServer.orders.getValue(repo.data.value.pendingOrders.single())
            assertEquals("gift_stone", order.productId)
            // The gift is stored as JSON: the typed email is a string, and the recipient name left
            // empty is JSON null.
            assertEquals(JsonPrimitive("pat@example.org"), order.gift!!["email"])
            assertEquals(JsonNull, order.gift!!["recipientName"])
            // Paid, the gift is sent and listed.
            StubServer.pay(order.id)
            // The gift screen is left and reopened, then the test waits for the paid gift to be
            // listed under its email.
            compose.onNodeWithText(s(R.string.back)).performClick()
            drawer(R.string.gift_open)
            until { compose.onAllNodesWithText("pat@example.org").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(s(R.string.gift_status_sent)).assertExists()
            compose.onNodeWithText(s(R.string.back)).performClick()
            // The same code is redeemed twice with the Basalt kind. The first pass adds a second
            // stone; the second shows redeem_invalid.
            repeat(2) { time ->
                drawer(R.string.redeem_open)
                compose.onNodeWithText("Basalt").performClick()
                click(R.string.rep_choose)
                compose.onNodeWithText(s(R.string.redeem_code)).performTextInput(code)
                click(R.string.redeem_button)
                if (time == 0) until { repo.data.value.stones.size == 2 }
                // A code redeemed once is spent.
                else until { compose.onAllNodesWithText(s(R.string.redeem_invalid)).fetchSemanticsNodes().isNotEmpty() }
            }
            // The redeemed Basalt stone is current, and the failed second try did not change that.
            assertEquals("basalt", repo.data.value.currentStone()!!.kind)
        }
    }

    @Test fun aPaidUnlockLiftsCustody() {
        val res = owner()
        serverStone(res)
        // 28 days back is 28 × 24 × 60 × 60 × 1000 = 2 419 200 000 ms. With the trial start that
        // far in the past, the app puts the stone in custody after launch, which the first until
        // waits for.
        StubServer.owners.getValue(res.ownerId).trialStartedAt -= 28L * 24 * 60 * 60 * 1000
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            until { repo.data.value.inCustody() }
            compose.onNodeWithText(s(R.string.custody_title)).assertExists()
            click(R.string.unlock_button)
            until { repo.data.value.pendingOrders.isNotEmpty() }
            // With the unlock order pending, the drawer still lists play, checkup and radar, but
            // disabled.
            compose.onNodeWithContentDescription(s(R.string.menu_open)).performClick()
            listOf(R.string.care_play, R.string.care_checkup, R.string.radar_open)
                .forEach { compose.onNodeWithText(s(it)).assertIsNotEnabled() }
            // Paying the single pending order and resuming, as in the purchase test, lifts
            // custody. The screen is checked only after the data has changed.
            StubServer.pay(repo.data.value.pendingOrders.single())
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            until { !repo.data.value.inCustody() }
            // The home screen follows the data on a later frame.
            until { compose.onAllNodesWithText(s(R.string.custody_title)).fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText(s(R.string.care_play)).assertIsEnabled()
        }
    }
}
