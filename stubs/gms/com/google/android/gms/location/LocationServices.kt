/*
 * Stands in for Google Play services' fused location provider (com.google.android.gms:
 * play-services-location), which needs the Play services app that these machines lack. The fused
 * client here answers from Android's own LocationManager. Only the members the app calls.
 */
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.applicationContext)
}

/** Request priorities, as the Play services library numbers them. */
object Priority {
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}

class FusedLocationProviderClient internal constructor(private val context: Context) {

    /**
     * The freshest fix any enabled provider already holds, else one new fix from the first enabled
     * provider; null when there is none. Fails without the location permission.
     */
    @Suppress("MissingPermission")
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken?): Task<Location?> {
        val task = Task<Location?>()
        val manager = context.getSystemService(LocationManager::class.java)
            ?: return task.apply { setResult(null) }
        try {
            val providers = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER,
                LocationManager.PASSIVE_PROVIDER).filter { manager.isProviderEnabled(it) }
            val known = providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
            when {
                known != null -> task.setResult(known)
                providers.isEmpty() -> task.setResult(null)
                else -> LocationManagerCompat.getCurrentLocation(manager, providers.first(),
                    null as CancellationSignal?, context.mainExecutor) { task.setResult(it) }
            }
        } catch (e: SecurityException) {
            task.setException(e)
        }
        return task
    }
}
