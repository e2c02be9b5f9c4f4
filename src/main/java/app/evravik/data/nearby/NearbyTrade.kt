package app.evravik.data.nearby

import android.content.Context
import app.evravik.data.nfc.StoneTap
import app.evravik.data.remote.Api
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
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * One trade with someone nearby. Both phones advertise and discover at once; the phone with the
 * smaller session token asks to connect, unless a tap (StoneTap) named the partner. Connected, each
 * sends its stone, and once both have confirmed the swap is completed: through the [server] when
 * both are on it, else locally. [onSelected] gets the stone that arrived.
 */
class NearbyTrade(
    context: Context,
    private val myStone: Stone,
    private val myName: String,
    private val server: TradeServer?,
    private val onSelected: (Stone) -> Unit,
) {

    sealed interface State {
        data object Searching : State
        data class Connecting(val name: String) : State
        data class Offered(
            val theirs: Stone,
            val theirOwner: String?,
            val theyConfirmed: Boolean,
            val iConfirmed: Boolean,
        ) : State
        data class Working(val theirs: Stone) : State
        data class Done(val received: Stone) : State
        data class Failed(val reason: Reason, val code: String? = null) : State
    }

    enum class Reason { START, LOST, CANCELLED, SERVER }

    /** One message between the two phones; [type] says which fields it carries. */
    @Serializable
    private data class Message(
        val type: String,
        val owner: String? = null,
        val stone: Stone? = null,
        val server: Boolean = false,
        val ticket: String? = null,
        val code: String? = null,
    )

    private val client: ConnectionsClient = Nearby.getConnectionsClient(context)
    private val json = Json { ignoreUnknownKeys = true }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val _state = MutableStateFlow<State>(State.Searching)
    val state: StateFlow<State> = _state

    /** This session's token: advertised before the name as "token|name", and lent to a tap. */
    private var token = ""
    /** Tokens of the endpoints found, by endpoint id. */
    private val found = mutableMapOf<String, String>()
    /** The token a tap read; its endpoint is taken before any other. */
    private var wanted: String? = null
    /** The endpoint being connected or connected to, and its token. */
    private var peer: String? = null
    private var peerToken = ""
    private var theirs: Stone? = null
    private var theyUseServer = false
    /** The server offer this side placed, while it is open. */
    private var ticket: String? = null

    fun start() {
        stop()
        token = UUID.randomUUID().toString()
        StoneTap.myToken = token
        _state.value = State.Searching
        val strategy = Strategy.P2P_POINT_TO_POINT
        client.startAdvertising("$token|$myName", SERVICE_ID, lifecycle,
            AdvertisingOptions.Builder().setStrategy(strategy).build())
            .addOnFailureListener { failedToStart() }
        client.startDiscovery(SERVICE_ID, discovery,
            DiscoveryOptions.Builder().setStrategy(strategy).build())
            .addOnFailureListener { failedToStart() }
    }

    /** Leaving before the end tells the other side the trade is cancelled. */
    fun stop() {
        val s = _state.value
        peer?.let { if (s !is State.Done && s !is State.Failed) send(it, Message(CANCEL)) }
        client.stopAllEndpoints()
        scope.coroutineContext.cancelChildren()
        peer = null
        found.clear()
        wanted = null
        theirs = null
        ticket = null
        if (StoneTap.myToken == token) StoneTap.myToken = null
    }

    fun confirm() {
        val s = _state.value as? State.Offered ?: return
        if (s.iConfirmed) return
        _state.value = s.copy(iConfirmed = true)
        peer?.let { send(it, Message(CONFIRM)) }
        if (s.theyConfirmed) complete()
    }

    /** A tap read the other phone's [token]: that phone is the partner, even over one found before. */
    fun tapped(token: String) {
        if (token == this.token || (peer != null && token == peerToken)) return
        if (_state.value is State.Working || _state.value is State.Done) return
        wanted = token
        val id = found.entries.firstOrNull { it.value == token }?.key ?: return
        peer?.let { client.disconnectFromEndpoint(it) }
        connect(id, token)
    }

    private fun failedToStart() {
        client.stopAllEndpoints()
        _state.value = State.Failed(Reason.START)
    }

    private fun connect(endpointId: String, theirToken: String) {
        peer = endpointId
        peerToken = theirToken
        client.requestConnection("$token|$myName", endpointId, lifecycle)
            .addOnFailureListener { if (peer == endpointId) peer = null }
    }

    private val discovery = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
            val theirToken = info.endpointName.substringBefore('|')
            found[endpointId] = theirToken
            if (peer == null && (theirToken == wanted || (wanted == null && token < theirToken))) {
                connect(endpointId, theirToken)
            }
        }

        override fun onEndpointLost(endpointId: String) {
            found.remove(endpointId)
        }
    }

    private val lifecycle = object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
            val theirToken = info.endpointName.substringBefore('|')
            if (endpointId != peer) {
                // Someone else asks: taken while free, or when the tap named them.
                val busy = _state.value is State.Working || _state.value is State.Done
                if (busy || (peer != null && theirToken != wanted)) {
                    client.rejectConnection(endpointId)
                    return
                }
                peer?.let { client.disconnectFromEndpoint(it) }
                peer = endpointId
                peerToken = theirToken
            }
            _state.value = State.Connecting(info.endpointName.substringAfter('|'))
            client.acceptConnection(endpointId, payloads)
        }

        override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {
            if (endpointId != peer) return
            if (result.status.isSuccess) {
                // The stone travels without its notes and events.
                val mine = myStone.copy(notes = emptyList(), events = emptyList())
                send(endpointId, Message(HELLO, myName, mine, server != null))
            } else {
                peer = null
                _state.value = State.Searching
            }
        }

        override fun onDisconnected(endpointId: String) {
            if (endpointId != peer) return
            peer = null
            val s = _state.value
            if (s !is State.Done && s !is State.Failed) _state.value = State.Failed(Reason.LOST)
        }
    }

    private val payloads = object : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            if (endpointId != peer) return
            val bytes = payload.asBytes() ?: return
            val m = runCatching { json.decodeFromString(Message.serializer(), bytes.decodeToString()) }
                .getOrNull() ?: return
            when (m.type) {
                HELLO -> {
                    val stone = m.stone ?: return
                    theirs = stone
                    theyUseServer = m.server
                    _state.value = State.Offered(stone, m.owner?.takeIf { it.isNotBlank() }, false, false)
                }
                CONFIRM -> {
                    val s = _state.value as? State.Offered ?: return
                    _state.value = s.copy(theyConfirmed = true)
                    if (s.iConfirmed) complete()
                }
                TICKET -> m.ticket?.let { accept(it) }
                FAIL -> {
                    ticket?.let { t -> scope.launch { runCatching { server?.cancel(t) } } }
                    ticket = null
                    _state.value = State.Failed(Reason.SERVER, m.code)
                }
                CANCEL -> _state.value = State.Failed(Reason.CANCELLED)
            }
        }

        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {}
    }

    private fun send(endpointId: String, m: Message) {
        client.sendPayload(endpointId,
            Payload.fromBytes(json.encodeToString(Message.serializer(), m).encodeToByteArray()))
    }

    /**
     * Both confirmed. Through the server, the phone with the smaller token offers its stone for
     * theirs and passes the ticket on; the other accepts it. Locally the swap is done here.
     */
    private fun complete() {
        val stone = theirs ?: return
        if (server == null || !theyUseServer) {
            // A stone that arrives locally is not on the server.
            done(stone.copy(onServer = false))
            return
        }
        _state.value = State.Working(stone)
        if (token < peerToken) offer(server, stone)
    }

    private fun offer(server: TradeServer, stone: Stone) = scope.launch {
        val t = try {
            server.offer(myStone.id, stone.id)
        } catch (e: Api.ApiException) {
            return@launch failOnServer(e.error)
        }
        ticket = t
        peer?.let { send(it, Message(TICKET, ticket = t)) }
        // The other side accepts; the offer's status tells when.
        while (_state.value is State.Working) {
            delay(POLL_MS)
            val (status, received) = try {
                server.status(t)
            } catch (e: Api.ApiException) {
                // Code 0 is a failed request: keep asking.
                if (e.code == 0) continue
                return@launch failOnServer(e.error)
            }
            when {
                status == "done" && received != null -> { ticket = null; done(received) }
                status == "expired" -> { ticket = null; _state.value = State.Failed(Reason.SERVER, "offer_expired") }
                status == "cancelled" -> { ticket = null; _state.value = State.Failed(Reason.CANCELLED) }
            }
        }
    }

    private fun accept(ticket: String) = scope.launch {
        val received = try {
            server?.accept(ticket, myStone.id) ?: return@launch
        } catch (e: Api.ApiException) {
            return@launch failOnServer(e.error)
        }
        done(received)
    }

    /** The server refused: the other side hears why, and shows it too. */
    private fun failOnServer(code: String) {
        peer?.let { send(it, Message(FAIL, code = code)) }
        _state.value = State.Failed(Reason.SERVER, code)
    }

    private fun done(received: Stone) {
        _state.value = State.Done(received)
        onSelected(received)
    }

    companion object {
        const val SERVICE_ID = "app.evravik.trade"
        private const val POLL_MS = 2_000L
        private const val HELLO = "hello"
        private const val CONFIRM = "confirm"
        private const val TICKET = "ticket"
        private const val FAIL = "fail"
        private const val CANCEL = "cancel"
    }
}
