/*
 * Stands in for Google Play services' Nearby Connections (com.google.android.gms:
 * play-services-nearby), which is not served here and needs the Play services app. Instead of
 * radio, the endpoints meet in one process-wide registry: every client is an endpoint, those that
 * advertise are found by those that discover the same service id, and connected endpoints exchange
 * byte payloads. So two app instances in one run find each other, connect and trade. Callbacks
 * arrive on the main thread, as from the library. Only the members the app calls.
 */
package com.google.android.gms.nearby.connection

import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task

class Strategy private constructor(private val name: String) {
    override fun toString() = name

    companion object {
        @JvmField val P2P_CLUSTER = Strategy("P2P_CLUSTER")
        @JvmField val P2P_POINT_TO_POINT = Strategy("P2P_POINT_TO_POINT")
    }
}

class AdvertisingOptions private constructor(val strategy: Strategy) {
    class Builder {
        private var strategy = Strategy.P2P_CLUSTER
        fun setStrategy(strategy: Strategy): Builder = apply { this.strategy = strategy }
        fun build() = AdvertisingOptions(strategy)
    }
}

class DiscoveryOptions private constructor(val strategy: Strategy) {
    class Builder {
        private var strategy = Strategy.P2P_CLUSTER
        fun setStrategy(strategy: Strategy): Builder = apply { this.strategy = strategy }
        fun build() = DiscoveryOptions(strategy)
    }
}

/** What a discoverer learns of an advertiser: the name it advertises under. */
class DiscoveredEndpointInfo(val endpointName: String)

/** The other side of a connection being set up: its name. */
class ConnectionInfo(val endpointName: String)

class ConnectionResolution(val status: Status)

abstract class EndpointDiscoveryCallback {
    abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)
    abstract fun onEndpointLost(endpointId: String)
}

abstract class ConnectionLifecycleCallback {
    abstract fun onConnectionInitiated(endpointId: String, info: ConnectionInfo)
    abstract fun onConnectionResult(endpointId: String, result: ConnectionResolution)
    abstract fun onDisconnected(endpointId: String)
}

class Payload private constructor(private val bytes: ByteArray) {
    fun asBytes(): ByteArray? = bytes

    companion object {
        @JvmStatic fun fromBytes(bytes: ByteArray): Payload = Payload(bytes.copyOf())
    }
}

/** Progress of a payload; this stand-in sends every payload whole and reports none. */
class PayloadTransferUpdate

abstract class PayloadCallback {
    abstract fun onPayloadReceived(endpointId: String, payload: Payload)
    abstract fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate)
}

/** Status codes as Nearby Connections numbers them. */
object ConnectionsStatusCodes {
    const val STATUS_OK = 0
    const val STATUS_ALREADY_ADVERTISING = 8001
    const val STATUS_ALREADY_DISCOVERING = 8002
    const val STATUS_ALREADY_CONNECTED_TO_ENDPOINT = 8003
    const val STATUS_CONNECTION_REJECTED = 8004
    const val STATUS_NOT_CONNECTED_TO_ENDPOINT = 8005
    const val STATUS_ENDPOINT_UNKNOWN = 8011
}

/** One endpoint of this process. */
class ConnectionsClient internal constructor() {
    internal val id: String = Air.newId()

    fun startAdvertising(name: String, serviceId: String, callback: ConnectionLifecycleCallback,
                         options: AdvertisingOptions): Task<Void?> = Air.op {
        if (it.adverts.containsKey(this)) return@op fail(ConnectionsStatusCodes.STATUS_ALREADY_ADVERTISING)
        it.adverts[this] = Air.Advert(name, serviceId, callback)
        for ((client, search) in it.searches) if (client != this && search.serviceId == serviceId)
            Air.post { search.callback.onEndpointFound(id, DiscoveredEndpointInfo(name)) }
        ok()
    }

    fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback,
                       options: DiscoveryOptions): Task<Void?> = Air.op {
        if (it.searches.containsKey(this)) return@op fail(ConnectionsStatusCodes.STATUS_ALREADY_DISCOVERING)
        it.searches[this] = Air.Search(serviceId, callback)
        for ((client, advert) in it.adverts) if (client != this && advert.serviceId == serviceId)
            Air.post { callback.onEndpointFound(client.id, DiscoveredEndpointInfo(advert.name)) }
        ok()
    }

    fun stopAdvertising() {
        Air.op {
            val advert = it.adverts.remove(this) ?: return@op ok()
            for ((client, search) in it.searches) if (client != this && search.serviceId == advert.serviceId)
                Air.post { search.callback.onEndpointLost(id) }
            ok()
        }
    }

    fun stopDiscovery() {
        Air.op { it.searches.remove(this); ok() }
    }

    /** Both sides hear [ConnectionLifecycleCallback.onConnectionInitiated], then each accepts or rejects. */
    fun requestConnection(name: String, endpointId: String,
                          callback: ConnectionLifecycleCallback): Task<Void?> = Air.op {
        val (target, advert) = it.adverts.entries.firstOrNull { e -> e.key.id == endpointId }?.toPair()
            ?: return@op fail(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN)
        if (it.link(this, target) != null) return@op fail(ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT)
        it.links += Air.Link(Air.Side(this, callback), Air.Side(target, advert.callback))
        Air.post { callback.onConnectionInitiated(target.id, ConnectionInfo(advert.name)) }
        Air.post { advert.callback.onConnectionInitiated(id, ConnectionInfo(name)) }
        ok()
    }

    fun acceptConnection(endpointId: String, callback: PayloadCallback): Task<Void?> = Air.op {
        val link = it.link(this, endpointId) ?: return@op fail(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN)
        link.side(this).payloads = callback
        if (link.a.payloads != null && link.b.payloads != null && !link.connected) {
            link.connected = true
            for (side in listOf(link.a, link.b)) {
                val other = link.other(side.client)
                Air.post { side.lifecycle.onConnectionResult(other.client.id, ConnectionResolution(Status(0))) }
            }
        }
        ok()
    }

    fun rejectConnection(endpointId: String): Task<Void?> = Air.op {
        val link = it.link(this, endpointId) ?: return@op fail(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN)
        it.links -= link
        val rejected = ConnectionResolution(Status(ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED))
        for (side in listOf(link.a, link.b)) {
            val other = link.other(side.client)
            Air.post { side.lifecycle.onConnectionResult(other.client.id, rejected) }
        }
        ok()
    }

    fun sendPayload(endpointId: String, payload: Payload): Task<Void?> = Air.op {
        val link = it.link(this, endpointId)?.takeIf { l -> l.connected }
            ?: return@op fail(ConnectionsStatusCodes.STATUS_NOT_CONNECTED_TO_ENDPOINT)
        val to = link.other(this).payloads!!
        Air.post { to.onPayloadReceived(id, payload) }
        ok()
    }

    /** The other side hears [ConnectionLifecycleCallback.onDisconnected]; this side does not. */
    fun disconnectFromEndpoint(endpointId: String) {
        Air.op { it.link(this, endpointId)?.let { link -> it.drop(this, link) }; ok() }
    }

    fun stopAllEndpoints() {
        stopAdvertising()
        stopDiscovery()
        Air.op { it.links.filter { l -> l.a.client == this || l.b.client == this }.forEach { l -> it.drop(this, l) }; ok() }
    }

    private fun ok(): Task<Void?> = Task.done(null)
    private fun fail(code: Int): Task<Void?> = Task.failed(Exception("$code"))
}

/** The registry all endpoints of this process meet in; changed under its own lock. */
private object Air {
    class Advert(val name: String, val serviceId: String, val callback: ConnectionLifecycleCallback)
    class Search(val serviceId: String, val callback: EndpointDiscoveryCallback)
    class Side(val client: ConnectionsClient, val lifecycle: ConnectionLifecycleCallback) {
        var payloads: PayloadCallback? = null
    }
    class Link(val a: Side, val b: Side) {
        var connected = false
        fun side(c: ConnectionsClient) = if (a.client == c) a else b
        fun other(c: ConnectionsClient) = if (a.client == c) b else a
    }

    val adverts = mutableMapOf<ConnectionsClient, Advert>()
    val searches = mutableMapOf<ConnectionsClient, Search>()
    val links = mutableListOf<Link>()
    private var next = 0
    private val main = Handler(Looper.getMainLooper())

    fun newId(): String = synchronized(this) { "E%03d".format(++next) }
    fun <T> op(block: (Air) -> T): T = synchronized(this) { block(this) }
    fun post(block: () -> Unit) { main.post(block) }

    fun link(c: ConnectionsClient, otherId: String): Link? =
        links.firstOrNull { (it.a.client == c && it.b.client.id == otherId) || (it.b.client == c && it.a.client.id == otherId) }
    fun link(c: ConnectionsClient, other: ConnectionsClient): Link? = link(c, other.id)

    /** [c] leaves [link]: the other side hears it lost, or, still being set up, rejected. */
    fun drop(c: ConnectionsClient, link: Link) {
        links -= link
        val other = link.other(c)
        if (link.connected) post { other.lifecycle.onDisconnected(c.id) }
        else post {
            other.lifecycle.onConnectionResult(c.id,
                ConnectionResolution(Status(ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED)))
        }
    }
}
