/*
 * Undoes a stone-motion setup when its effect leaves composition by removing the lifecycle
 * observer and unregistering the sensor listener, which is skipped when there is no SensorManager.
 */
package app.evravik.ui.stone

import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class StoneMotionDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val sensors: SensorManager?,
    private val listener: RememberStoneMotionListener,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        sensors?.unregisterListener(listener)
    }
}
