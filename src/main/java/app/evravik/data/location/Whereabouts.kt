package app.evravik.data.location

import android.Manifest
import android.content.Context
import androidx.core.content.ContextCompat
import app.evravik.data.local.StoneRepository
import app.evravik.data.remote.AccountSync
import app.evravik.data.remote.Api
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Coarse location reporting: a fix is snapped to a grid of [STEP] degrees and
 * reported no more often than every [EVERY_MS] unless forced.
 */
object Whereabouts {

    /** Minimum interval between reports: 15 minutes. */
    private const val EVERY_MS = 15 * 60 * 1000L

    /** The grid size, in degrees, every fix is snapped to. */
    const val STEP = 0.02

    /** When this process last reported successfully. */
    private var lastSent = 0L

    /** Whether coarse location permission is granted. */
    fun permitted(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED


    /** Round to the nearest square. */
    fun snap(v: Double): Double = kotlin.math.round(v / STEP) * STEP

    /**
     * Where you are right now, snapped to the grid, or null when there is no
     * permission, no fix, or the request fails.
     */
    @Suppress("MissingPermission")  // gated by permitted() above
    suspend fun current(context: Context): Pair<Double, Double>? {
        if (!permitted(context)) return null
        val client = LocationServices.getFusedLocationProviderClient(context)
        // Failure and a null fix both resume with null, so callers see one outcome.
        return suspendCancellableCoroutine { cont ->
            client.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, null)
                .addOnSuccessListener { fix ->
                    cont.resume(fix?.let { Pair(snap(it.latitude), snap(it.longitude)) })
                }
                .addOnFailureListener { cont.resume(null) }
        }
    }

    /** Report where you are and refresh the account. Does nothing without
     *  consent, a confirmed session, or the API enabled. */
    suspend fun report(
        context: Context,
        repo: StoneRepository,
        force: Boolean = false        // skips the interval check
    ) {
        val state = repo.data.value
        val account = state.account ?: return
        val token = account.token ?: return
        // A missing token, an unconfirmed account, withheld consent or a disabled API ends the
        // call before any location request.
        if (state.locationConsent != true || !account.confirmed || !Api.enabled) return

        // At most every 15 minutes unless forced.
        val now = System.currentTimeMillis()
        // lastSent lives only in this process, so the first call after a restart is never
        // throttled; checking here skips the fix request entirely.
        if (!force && now - lastSent < EVERY_MS) return

        val fix = current(context) ?: return
        // Both values arrive snapped; with STEP 0.02, a latitude of 52.517 gives round(2625.85) =
        // 2626, so 52.52.
        val (lat, lon) = fix
        // Only stones already on the server are included.
        val wild = state.stones.filter { it.onServer }.map {
            Api.PresenceStone(it.id, it.name, it.serial, it.wornEye, it.seed, it.kind)
        }
        val res = runCatching { Api.position(token, Api.Position(lat, lon, wild)) }
        // Only a successful post restarts the interval, so a failure is retried on the next call.
        if (res.isSuccess) lastSent = now
        // Refresh the account when the city is blank or was not derived from location.
        if (res.isSuccess && (account.city.isBlank() || !account.cityFromLocation)) {
            AccountSync.refresh(repo)
        }
    }
}
