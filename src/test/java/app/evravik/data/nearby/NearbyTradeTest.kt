package app.evravik.data.nearby

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.evravik.data.remote.Api
import app.evravik.domain.model.Stone
import java.net.URL
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** Two phones in one process trade over the Nearby stand-in: locally, and through the server. */
@RunWith(RobolectricTestRunner::class)
class NearbyTradeTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun settle(until: () -> Boolean) {
        repeat(100) {
            if (until()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(20)
        }
        assertTrue(until())
    }

    private fun trade(a: Stone, b: Stone, serverA: TradeServer?, serverB: TradeServer?): Pair<NearbyTrade, NearbyTrade> {
        val got = mutableListOf<Stone>()
        val ta = NearbyTrade(ctx, a, "Ann", serverA) { got += it }
        val tb = NearbyTrade(ctx, b, "Ben", serverB) { got += it }
        ta.start(); tb.start()
        settle { ta.state.value is NearbyTrade.State.Offered && tb.state.value is NearbyTrade.State.Offered }
        assertEquals("Ben", (ta.state.value as NearbyTrade.State.Offered).theirOwner)
        ta.confirm()
        settle { (tb.state.value as NearbyTrade.State.Offered).theyConfirmed }
        tb.confirm()
        settle { ta.state.value is NearbyTrade.State.Done && tb.state.value is NearbyTrade.State.Done }
        assertEquals(listOf(a.id, b.id).sorted(), got.map { it.id }.sorted())
        return ta to tb
    }

    @Test fun bothConfirmLocally() {
        val a = Stone("a", 1, 0, "Amber", 0)
        val b = Stone("b", 2, 0, "Basalt", 0, onServer = true)
        val (ta, tb) = trade(a, b, null, null)
        val got = (ta.state.value as NearbyTrade.State.Done).received
        assertEquals("Basalt", got.name)
        assertFalse(got.onServer)
        assertEquals("Amber", (tb.state.value as NearbyTrade.State.Done).received.name)
        ta.stop(); tb.stop()
    }

    @Test fun bothConfirmThroughTheServer() = runBlocking {
        StubServer.start()
        fun owner(name: String): Pair<String, Stone> {
            val email = "t${UUID.randomUUID().toString().take(8)}@example.org"
            val token = runBlocking { Api.register(Api.RegisterReq(name, email, "1990-05-01", "en", true)).token }
            URL(StubServer.log.last { it.startsWith("confirmation link for $email") }.substringAfterLast(": ")).readBytes()
            return token to runBlocking { Api.adopt(token, Api.AdoptReq(name + "s stone")).toStone() }
        }
        val (tokenA, a) = owner("Ann")
        val (tokenB, b) = owner("Ben")
        val (ta, tb) = trade(a, b, ApiTradeServer { tokenA }, ApiTradeServer { tokenB })
        assertTrue((ta.state.value as NearbyTrade.State.Done).received.onServer)
        assertEquals(listOf(b.id), Api.me(tokenA).stones.map { it.id })
        assertEquals(listOf(a.id), Api.me(tokenB).stones.map { it.id })
        ta.stop(); tb.stop()
    }
}
