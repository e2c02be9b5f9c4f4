package app.evravik.ui.stone

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.withFrameMillis
import androidx.compose.runtime.withFrameNanos
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Drives leaves: 1–3 fall at a time, with unevenly-spaced gusts.
 * Expired leaves are dropped on each frame while any are showing. */
internal suspend fun CoroutineScope.runLeaves(
    leaves: SnapshotStateList<Leaf>,
    clock: MutableLongState,
) {
    launch {
        delay(Random.nextLong(8_000, 20_000))
        while (true) {
            // There is a 25% chance of a burst of 2 or 3 leaves, because nextInt's upper bound is
            // exclusive. Otherwise one leaf falls.
            val count = if (Random.nextFloat() < 0.25f) Random.nextInt(2, 4) else 1
            repeat(count) { i ->
                if (i > 0) delay(Random.nextLong(900, 2_800))
                leaves.add(Leaf.random(withFrameMillis { it }))
            }
            delay(Random.nextLong(8_000, 20_000))
        }
    }
    while (true) {
        // When no leaves are showing, this polls every 250 ms instead of waiting on frames.
        if (leaves.isEmpty()) {
            delay(250)
        } else {
            withFrameNanos { frame ->
                val now = frame / 1_000_000
                clock.longValue = now
                // The leaf's start and now both come from the frame clock, so elapsed time is
                // comparable.
                leaves.removeAll { now - it.start > it.duration }
            }
        }
    }
}
