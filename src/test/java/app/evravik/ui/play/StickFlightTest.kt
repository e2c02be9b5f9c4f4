package app.evravik.ui.play

import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import app.evravik.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StickFlightTest {
    /** Throws the stick up and to the right from its home; returns the message and the throws counted. */
    private fun throwStick(fallBack: Boolean): Pair<Int?, Int> {
        // In a snapshot of its own: state written to the global one would wait for an apply that
        // comes only in a later test's composition.
        val snapshot = Snapshot.takeMutableSnapshot()
        try {
            return snapshot.enter { flight(fallBack) }
        } finally {
            snapshot.dispose()
        }
    }

    private fun flight(fallBack: Boolean): Pair<Int?, Int> {
        val area = mutableStateOf(Size(400f, 800f))
        val pos = mutableStateOf(stickHome(area))
        val flying = mutableStateOf(true)
        val message = mutableStateOf<Int?>(null)
        var thrown = 0
        val resets = CoroutineScope(Job())
        val clock = object : MonotonicFrameClock {
            var t = 0L
            override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R = onFrame(16_000_000L * ++t)
        }
        runBlocking(clock) {
            stickFlight(flying, { thrown++ }, resets, mutableStateOf(Offset(50f, -2000f)), pos,
                mutableStateOf(0f), mutableStateOf(90f), area, mutableStateOf(fallBack), message)
        }
        resets.cancel()
        if (fallBack) assertEquals(stickStoneTop(area).y, pos.value.y)
        return message.value to thrown
    }

    @Test
    fun aStickThatFallsBackLandsOnTheStoneElseItIsGone() {
        assertEquals(R.string.stick_almost to 1, throwStick(fallBack = true))
        assertEquals(R.string.stick_gone to 1, throwStick(fallBack = false))
    }
}
