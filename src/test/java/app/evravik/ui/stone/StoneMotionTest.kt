package app.evravik.ui.stone

import android.hardware.Sensor
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.snapshots.Snapshot
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class StoneMotionTest {
    private fun reading(x: Float, y: Float, z: Float) =
        SensorEventBuilder.newBuilder()
            .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(floatArrayOf(x, y, z)).build()

    @Test fun aKnockOrAFallIsAJoltAtMostOncePerPause() {
        var jolts = 0
        // The last jolt is put back in time rather than the clock forward, which would outlast the test.
        val last = Ref.LongRef().apply { element = -2_000 }
        val listener = RememberStoneMotionListener(
            FloatArray(3), FloatArray(3), last, { jolts++ }, CoroutineScope(Dispatchers.Unconfined), StoneMotion(),
        )
        listener.onSensorChanged(reading(0f, 9.8f, 0f)) // at rest
        listener.onSensorChanged(reading(0f, 20f, 8f)) // a push, below a knock
        assertEquals(0, jolts)
        listener.onSensorChanged(reading(0f, 20f, 12f)) // a knock
        listener.onSensorChanged(reading(0f, 30f, 0f)) // too soon after it
        assertEquals(1, jolts)
        last.element -= 1300
        listener.onSensorChanged(reading(0f, 1f, 0f)) // falling
        assertEquals(2, jolts)
    }

    /** The furthest the spin turns, by the frame clock's samples. */
    private fun spinPeak(velocityX: Float): Float {
        val motion = StoneMotion()
        var peak = 0f
        val clock = object : MonotonicFrameClock {
            var now = 0L
            override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R {
                now += 16_000_000L
                return onFrame(now).also { if (abs(motion.spinAngle.value) > abs(peak)) peak = motion.spinAngle.value }
            }
        }
        // In a snapshot of its own: state written to the global one would wait for an apply that
        // comes only in a later test's composition.
        val snapshot = Snapshot.takeMutableSnapshot()
        try {
            snapshot.enter {
                runBlocking(clock) { motion.spin(velocityX) }
                assertEquals(0f, motion.spinAngle.value)
            }
        } finally {
            snapshot.dispose()
        }
        return peak
    }

    @Test fun aFlingSpinsOneToThreeTurnsByItsSpeed() {
        assertEquals(360f, spinPeak(800f), 0.5f)
        assertEquals(720f, spinPeak(6000f), 0.5f)
        assertEquals(-1080f, spinPeak(-20000f), 0.5f)
    }
}
