/*
 * Runs Api calls end to end against StubServer, which each test starts first. Helpers read what
 * the server logged (confirmation links, login and gift codes) and assert the error string an
 * ApiException carries. The tests cover registration and login, adoption with checkout and
 * payment, gifts, code trades, position-based radar and journey, info and Google sign-in, and how
 * transport failures map to codes. Each test makes fresh random addresses, so owners created by
 * earlier tests on the same server don't collide.
 */
package app.evravik.data.remote

import androidx.test.core.app.ApplicationProvider
import app.evravik.BuildConfig
import app.evravik.data.local.StoneRepository
import app.evravik.domain.model.Account
import app.evravik.domain.model.GiftOrder
import java.net.URL
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer
import stubserver.pay

/** The app's routes through [Api] against the server stand-in, and the transport's error mapping. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @Before fun server() = StubServer.start()

    /**
     * Eight characters of a random UUID give each call an address not registered before, avoiding
     * email_taken.
     */
    private fun email() = "k${UUID.randomUUID().toString().take(8)}@example.org"
    /**
     * Newest log line with that prefix, cut after its last ": ", so a line ending in ": 12345678"
     * yields 12345678.
     */
    private fun logged(prefix: String) = StubServer.log.last { it.startsWith(prefix) }.substringAfterLast(": ")
    /**
     * Asserts that block threw an ApiException whose error field equals error.
     */
    private suspend fun fails(error: String, block: suspend () -> Unit) {
        val e = runCatching { block() }.exceptionOrNull()
        assertEquals(error, (e as Api.ApiException).error)
    }

    /** A confirmed owner's token: registered, then the mailed link opened. */
    private suspend fun owner(email: String = email()): String {
        val res = Api.register(Api.RegisterReq("Kim", email, "1990-05-01", "en", true))
        // Fetching the logged link is what confirms the owner, as registerConfirmLoginAndTrial
        // checks through Api.me.
        URL(logged("confirmation link for $email")).readBytes()
        return res.token
    }

    @Test fun registerConfirmLoginAndTrial() = runBlocking {
        val email = email()
        val res = Api.register(Api.RegisterReq("Kim", email, "1990-05-01", "en", true))
        assertFalse(Api.me(res.token).confirmed)
        URL(logged("confirmation link for $email")).readBytes()
        assertTrue(Api.me(res.token).confirmed)
        fails("email_taken") { Api.register(Api.RegisterReq("Other", email, "1990-05-01", "en", true)) }
        // A fresh address keeps email_taken out of the way, so only the 2020 birth date can cause
        // the refusal.
        fails("too_young") { Api.register(Api.RegisterReq("Kid", email(), "2020-01-01", "en", true)) }

        Api.login(email, "en")
        val code = logged("login code for $email")
        assertEquals(8, code.length)
        // The wrong guess can never equal the real code: 00000000, unless that is the code, then
        // 11111111.
        fails("invalid_code") { Api.verifyLogin(email, "00000000".takeIf { it != code } ?: "11111111") }
        val again = Api.verifyLogin(email, code)
        assertEquals(res.ownerId, again.ownerId)

        val me = Api.me(again.token)
        assertEquals(28, me.trialDaysLeft)
        assertFalse(me.inCustody)
        // Moving the trial start back by the 28 days just reported leaves none, so the owner is
        // now in custody.
        StubServer.owners.getValue(res.ownerId).trialStartedAt -= 28L * 24 * 60 * 60 * 1000
        assertTrue(Api.me(again.token).inCustody)
        Api.deleteMe(again.token)
        // Once the owner is deleted, even the token from registration gets 401.
        assertEquals(401, runCatching { Api.me(res.token) }.exceptionOrNull().let { (it as Api.ApiException).code })
    }

    @Test fun firstStoneFreeThenPaidCheckoutEyesAndPile() = runBlocking {
        val token = owner()
        val first = Api.adopt(token, Api.AdoptReq("Pebbles", 42L))
        assertTrue(first.serial > 0)
        // Only the first adoption is free; the second needs the stone credit bought below with
        // extra_stone.
        fails("payment_required") { Api.adopt(token, Api.AdoptReq("Second")) }
        fails("eye_not_owned") { Api.wear(token, first.id, "wobbly") }

        val order = Api.checkout(token, Api.CheckoutReq("extra_stone", waiverAt = 1L))
        assertTrue(order.url.startsWith(BuildConfig.WEB_URL))
        // Opening the checkout page leaves the order pending; only StubServer.pay marks it paid,
        // which yields one stone credit.
        URL(order.url).readBytes()
        assertEquals("pending", Api.order(token, order.orderId).status)
        StubServer.pay(order.orderId)
        assertEquals("paid", Api.orders(token).single().status)
        assertEquals(1, Api.me(token).stoneCredits)
        val second = Api.adopt(token, Api.AdoptReq("Second"))

        // Eyes are bought per stone, so the wobbly eye refused for first can be worn by second
        // once paid.
        val eyes = Api.checkout(token, Api.CheckoutReq("eyes_wobbly", stoneId = second.id, waiverAt = 1L))
        StubServer.pay(eyes.orderId)
        assertEquals("wobbly", Api.wear(token, second.id, "wobbly").wornEye)
        Api.deleteStone(token, first.id)
        assertEquals(listOf(second.id), Api.me(token).stones.map { it.id })
        // Deleting the same stone twice fails with not_found.
        fails("not_found") { Api.deleteStone(token, first.id) }
        val w = Api.withdraw(token, Api.WithdrawalReq("Kim", "kim@example.org", eyes.orderId))
        assertEquals("kim@example.org", w.email)
    }

    @Test fun giftCodeRedeemedByTheRecipient() = runBlocking {
        val giver = owner()
        Api.adopt(giver, Api.AdoptReq("Mine"))
        val friend = email()
        val order = Api.checkout(giver, Api.CheckoutReq("gift_stone", gift = Api.CheckoutGift(friend, "Ann")))
        StubServer.pay(order.orderId)
        // The logged gift code is looked up only after this read of the paid order.
        Api.order(giver, order.orderId)
        val code = logged("gift code for $friend")
        val taker = owner(friend)
        assertEquals(1, Api.me(taker).pendingGifts.size)
        // The code goes in with spaces in place of dashes, a form the redemption must accept.
        val stone = Api.redeemGift(taker, Api.GiftRedeemReq(code = code.replace("-", " "), name = "Present"))
        assertEquals("Kim", stone.chain.single().giftFrom)
        assertEquals("redeemed", Api.gifts(giver).single().status)
        fails("invalid_gift") { Api.redeemGift(taker, Api.GiftRedeemReq(code = code, name = "Again")) }
        // An order already spent on a gift can't back another one.
        fails("purchase_used") { Api.gift(giver, Api.GiftReq(email(), purchaseToken = order.orderId)) }
    }

    @Test fun aGiftTheServerRefusesIsNotReportedSent() = runBlocking {
        val email = email()
        val res = Api.register(Api.RegisterReq("Kim", email, "1990-05-01", "en", true))
        val repo = StoneRepository.get(ApplicationProvider.getApplicationContext())
        repo.reset()
        // The repository is shared across tests in the sandbox, so it is reset, then given the
        // registered but unconfirmed owner's token and one queued paid gift order.
        repo.update {
            it.copy(account = Account(email, "1990-05-01", "", "en", res.ownerId, res.token),
                giftOrders = listOf(GiftOrder("paid-order", "pat@example.org")))
        }
        // Unconfirmed, the owner may send no gift: the refusal comes back and the order stays queued.
        assertEquals("email_not_confirmed", AccountSync.sendGiftsNow(repo))
        assertEquals("pat@example.org", repo.data.value.giftOrders.single().email)
    }

    @Test fun codeTradeSwapsTheStones() = runBlocking {
        val a = owner()
        val b = owner()
        val mine = Api.adopt(a, Api.AdoptReq("Ay"))
        val theirs = Api.adopt(b, Api.AdoptReq("Bee"))
        val offer = Api.tradeOffer(a, mine.id)
        // Offer tokens are six characters long, short enough to type in.
        assertEquals(6, offer.token.length)
        assertEquals("open", Api.tradeStatus(a, offer.token).status)
        fails("own_offer") { Api.tradeAccept(a, offer.token, mine.id) }
        assertEquals(mine.id, Api.tradeAccept(b, offer.token, theirs.id).id)
        val done = Api.tradeStatus(a, offer.token)
        assertEquals("done" to theirs.id, done.status to done.received?.id)
        assertEquals(listOf(theirs.id), Api.me(a).stones.map { it.id })
        // A completed offer can't be accepted again.
        fails("offer") { Api.tradeAccept(b, offer.token, mine.id) }
        val next = Api.tradeOffer(a, theirs.id)
        Api.tradeCancel(a, next.token)
        assertEquals("cancelled", Api.tradeStatus(a, next.token).status)
    }

    @Test fun positionsFeedRadarMapAndJourney() = runBlocking {
        val a = owner()
        val b = owner()
        val sa = Api.adopt(a, Api.AdoptReq("Here"))
        val sb = Api.adopt(b, Api.AdoptReq("Near"))
        fun presence(s: Api.StoneDto) = listOf(Api.PresenceStone(s.id, s.name, s.serial, s.wornEye, s.seed, s.kind))
        // The two owners are 0.02 degrees apart in latitude and longitude near 52.5 N, about 2.6
        // km, within the asserted 3 km.
        Api.position(a, Api.Position(52.50, 13.40, presence(sa)))
        Api.position(b, Api.Position(52.52, 13.42, presence(sb)))
        val radar = Api.radar(a)
        assertEquals(Api.me(a).city, radar.city)
        assertEquals(sb.seed, radar.nearby.single { it.seed == sb.seed }.seed)
        assertTrue(radar.nearby.single { it.seed == sb.seed }.km <= 3)
        assertTrue(Api.map(a).total >= 2)
        // The second position adds a journey point about 500 km from the first (52.50, 13.40 to
        // 48.14, 11.58), inside 480..520.
        Api.position(a, Api.Position(48.14, 11.58, presence(sa)))
        val journey = Api.journey(a, sa.id)
        assertEquals(2, journey.points.size)
        assertTrue(journey.km in 480..520)
    }

    @Test fun infoStatsAndGoogleSignIn() = runBlocking {
        assertTrue(Api.stats().stones >= 0)
        assertFalse(Api.info().googleSignIn)
        // Google sign-in is off until this property is set; the finally clears it so later tests
        // see it off again.
        System.setProperty("evravik.google.stub", "on")
        try {
            assertEquals("stub-client", Api.info().googleClientId)
            val email = email()
            val id = "stub-id-token." + Base64.getUrlEncoder().withoutPadding().encodeToString(email.toByteArray())
            val res = Api.googleAuth(Api.GoogleAuthReq(id))
            assertFalse(res.profileComplete)
            fails("too_young") { Api.setProfile(res.token, Api.ProfileReq("2015-01-01", true)) }
            val me = Api.setProfile(res.token, Api.ProfileReq("1980-01-01", true))
            assertTrue(me.profileComplete && me.googleLinked && me.confirmed)
        } finally {
            System.clearProperty("evravik.google.stub")
        }
    }

    @Test fun transportErrors() = runBlocking {
        // A bare 503 becomes error http_503, while a 401 whose body carries an error string keeps
        // that string.
        StubServer.failNext = 503
        val bare = runCatching { Api.stats() }.exceptionOrNull() as Api.ApiException
        assertEquals(503 to "http_503", bare.code to bare.error)
        val body = runCatching { Api.me("no-such-token") }.exceptionOrNull() as Api.ApiException
        assertEquals(401 to "unauthorized", body.code to body.error)
        // With the server down the call can't connect and maps to code 0 and error network; the
        // finally restarts the server.
        StubServer.stop()
        try {
            val none = runCatching { Api.stats() }.exceptionOrNull() as Api.ApiException
            assertEquals(0 to "network", none.code to none.error)
        } finally {
            StubServer.start()
        }
    }
}
