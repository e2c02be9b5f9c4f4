/*
 * Reacts to three-axis sensor events by copying each reading into raw, smoothing it into gravity,
 * and firing a jolt when the reading's length leaves a band. The cooldown timestamp sits in a
 * caller-owned LongRef, so whoever holds that ref shares it.
 */
package app.evravik.ui.stone

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.os.SystemClock
import kotlin.math.sqrt
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RememberStoneMotionListener internal constructor(
    private val raw: FloatArray,
    private val gravity: FloatArray,
    private val lastBounce: Ref.LongRef,
    private val onJolt: (() -> Unit)?,
    private val scope: CoroutineScope,
    private val motion: StoneMotion,
) : SensorEventListener {
    override fun onSensorChanged(e: SensorEvent) {
        for (i in 0..2) {
            raw[i] = e.values[i]
            // Low-pass step that moves the estimate 12% toward each reading, so an old value of 0
            // and a new value of 10 give 1.2.
            gravity[i] = 0.88f * gravity[i] + 0.12f * e.values[i]
        }
        val mag = sqrt(e.values[0] * e.values[0] + e.values[1] * e.values[1] + e.values[2] * e.values[2])
        val now = SystemClock.uptimeMillis()
        // A hard knock or near free fall counts as a jolt, at most once per 1.2 s.
        if ((mag > 22f || mag < 2.5f) && now - lastBounce.element > 1200) {
            lastBounce.element = now
            // A supplied callback replaces the built-in spin.
            if (onJolt != null) onJolt()
            else scope.launch { spinOnJolt(motion) }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
