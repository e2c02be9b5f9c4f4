/*
 * Publishes this device's stone to nearby devices and collects theirs into a live list. start()
 * advertises the encoded stone and discovers peers under the same SERVICE_ID. The discovery
 * callback decodes each found endpoint name into a Blip and updates the blips flow, keyed by
 * endpoint id. If either start call fails, the failed flag is latched; stop() ends both
 * advertising and discovery.
 */
package app.evravik.data.nearby

import android.content.Context
import app.evravik.domain.model.Stone
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Strategy
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The street radar: you advertise your stone and look for others.
 * The stone is encoded into the Nearby endpoint name as
 * "name|serial|eye|seed|kind", so a stranger appears complete
 * without any connection. Connections are rejected, nothing is saved.
 */
class NearbyRadar(context: Context, private val myStone: Stone) {

    data class Blip(val id: String, val name: String, val serial: Int, val eye: String?, val seed: Long, val kind: String = "pebble")

    private val client: ConnectionsClient = Nearby.getConnectionsClient(context)
    private val _blips = MutableStateFlow<List<Blip>>(emptyList())
    val blips: StateFlow<List<Blip>> = _blips
    private val _failed = MutableStateFlow(false)
    val failed: StateFlow<Boolean> = _failed

    private fun encode(s: Stone): String {
        // The name is cut to 24 characters before pipes are stripped, so "Ada|Lin" becomes
        // "AdaLin" and cannot add fields.
        val n = s.name.take(24).replace("|", "")
        return listOf(n, s.serial, s.wornEye ?: "", s.seed, s.kind).joinToString("|")
    }

    private fun decode(id: String, encoded: String): Blip? {
        val p = encoded.split("|")
        // A four-field name still decodes, with kind defaulting to "pebble"; an unparsable serial
        // or seed becomes 0 and an empty eye becomes null, so "Ada|7||42" gives serial 7, eye
        // null, seed 42.
        if (p.size !in 4..5) return null
        return Blip(id, p[0], p[1].toIntOrNull() ?: 0, p[2].ifEmpty { null }, p[3].toLongOrNull() ?: 0, p.getOrElse(4) { "pebble" })
    }

    private val noConnections = object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
            client.rejectConnection(endpointId) // no connections, only blips
        }
        override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {}
        override fun onDisconnected(endpointId: String) {}
    }

    private val discovery = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
            // Names that do not decode are skipped without a blip.
            val blip = decode(endpointId, info.endpointName) ?: return
            // Dropping any entry with the same id first means a re-found endpoint replaces its
            // blip and moves to the end instead of appearing twice.
            _blips.value = _blips.value.filterNot { it.id == endpointId } + blip
        }
        override fun onEndpointLost(endpointId: String) {
            _blips.value = _blips.value.filterNot { it.id == endpointId }
        }
    }

    fun start() {
        // Advertising and discovery share one strategy, since peers must use matching strategies
        // to find each other.
        val strategy = Strategy.P2P_CLUSTER
        // Failures only set the flag to true; nothing here sets it back to false, even on a later
        // start.
        client.startAdvertising(encode(myStone), SERVICE_ID, noConnections,
            AdvertisingOptions.Builder().setStrategy(strategy).build())
            .addOnFailureListener { _failed.value = true }
        client.startDiscovery(SERVICE_ID, discovery,
            DiscoveryOptions.Builder().setStrategy(strategy).build())
            .addOnFailureListener { _failed.value = true }
    }

    /**
     * The blips list is left as it was when advertising and discovery stop.
     */
    fun stop() {
        client.stopAdvertising()
        client.stopDiscovery()
    }

    companion object { const val SERVICE_ID = "app.evravik.radar" }
}
