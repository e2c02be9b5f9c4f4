/*
 * Drives several NearbyTrade instances in one Robolectric process by advancing the main looper.
 * Each phone trades a single stone, and received stones land in one shared list. settle polls a
 * condition while idling the looper a second at a time, and the tests read each phone's state
 * flow. The first test walks offer, one-sided confirm and the both-confirmed Done state. The
 * second moves an offered phone to a new partner by tap, fails the dropped phone with LOST, and
 * fails the phone whose partner stops with CANCELLED.
 */
package app.evravik.data.nearby

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.evravik.data.nfc.StoneTap
import app.evravik.domain.model.Stone
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Phones in one process trading over the Nearby stand-in without the server. */
@RunWith(RobolectricTestRunner::class)
class NearbyTradeTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Every stone any phone's callback hands over lands here, so one list covers both sides of a
     * trade.
     */
    private val got = mutableListOf<Stone>()

    /**
     * The name is built from the owner so assertions can tell whose stone arrived where.
     */
    private fun phone(id: String, owner: String) =
        NearbyTrade(ctx, Stone(id, id.length.toLong(), 0, "$owner's stone", 0, onServer = true), owner, null) { got += it }

    /**
     * Checks up to 20 times, idling the looper one simulated second between checks, then asserts
     * once more so a trade that never settles fails here rather than at a later null.
     */
    private fun settle(until: () -> Boolean) {
        repeat(20) {
            if (until()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        assertTrue(until())
    }

    /**
     * Null unless the trade is in the Offered state right now.
     */
    private fun NearbyTrade.offered() = state.value as? NearbyTrade.State.Offered

    @Test fun bothConfirmAndTheStonesSwapLocally() {
        val a = phone("a", "Ann")
        val b = phone("b", "Ben")
        a.start(); b.start()
        settle { a.offered() != null && b.offered() != null }
        assertEquals("Ben", a.offered()!!.theirOwner)
        a.confirm()
        settle { b.offered()!!.theyConfirmed }
        // One confirm alone keeps a in Offered; only b's confirm moves both to Done.
        assertTrue(a.state.value is NearbyTrade.State.Offered)
        b.confirm()
        settle { a.state.value is NearbyTrade.State.Done && b.state.value is NearbyTrade.State.Done }
        val received = (a.state.value as NearbyTrade.State.Done).received
        assertEquals("Ben's stone", received.name)
        // Both stones began with onServer true, yet the received one is expected to be local.
        assertFalse(received.onServer)
        assertEquals(listOf("Ann's stone", "Ben's stone"), got.map { it.name }.sorted())
        a.stop(); b.stop()
    }

    @Test fun aTapPicksThePartnerAndLeavingCancels() {
        val a = phone("a", "Ann")
        val b = phone("b", "Ben")
        a.start(); b.start()
        settle { a.offered() != null && b.offered() != null }
        val c = phone("c", "Cem")
        c.start()
        shadowOf(Looper.getMainLooper()).idle()
        // After this tap the next settle expects a paired with c, and b is left with LOST.
        a.tapped(StoneTap.myToken!!)
        settle { a.offered()?.theirOwner == "Cem" && c.offered()?.theirOwner == "Ann" }
        assertEquals(NearbyTrade.State.Failed(NearbyTrade.Reason.LOST), b.state.value)
        c.stop()
        settle { a.state.value == NearbyTrade.State.Failed(NearbyTrade.Reason.CANCELLED) }
        a.stop(); b.stop()
    }
}
