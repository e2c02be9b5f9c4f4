package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.time.LocalDate
import java.time.Period
import java.util.Base64
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * A stand-in for the app's server, for the tests and the start on this machine. It serves HTTPS on
 * the port and path of `evravik.api.base` (default https://localhost:8443/api) with the build's
 * self-signed target/server.p12, and keeps its state in memory for the life of the JVM.
 *
 * It sends no mail: login codes, confirmation links and gift codes are written to [log] (and to
 * stdout with a `[stub-server]` prefix). It takes no money: a checkout's payment page leaves the
 * order unpaid; only test code marks one paid. Besides the API it serves the content
 * pack (`/v1/content?lang=` under both the API and the web base, with an ETag) and the update feed
 * (`{evravik.update.base}/latest.json`, naming an APK it serves too).
 */
object StubServer {
    const val TRIAL_DAYS = 28
    const val DAY_MS = 24L * 60 * 60 * 1000
    const val MIN_AGE = 16
    /** The first this many stones are founder stones; [info] reports the window open until then. */
    const val FOUNDER_STONES = 100
    /** Offered stones trade within this time. */
    const val TRADE_MS = 10 * 60 * 1000L
    const val PRICE_CENTS = 100
    val PRODUCTS = listOf("adoption_unlock", "extra_stone", "gift_stone", "eyes_wobbly", "eyes_sleepy")

    class Owner(val id: String, var name: String, var email: String?, var birthDate: String?, var language: String?) {
        var trialStartedAt = System.currentTimeMillis()
        var confirmed = false
        var city: String? = null
        var cityFromLocation = false
        var unlocked = false
        var firstStoneUsed = false
        var stoneCredits = 0
        var profileComplete = true
        var googleLinked = false
        var confirmToken: String? = null
        var loginCode: String? = null
        var position: Pos? = null
        var presence: List<JsonObject> = emptyList()
    }

    class StoneRec(
        val id: String, val seed: Long, val serial: Int, var name: String, val adoptedAt: Long,
        var owner: String, val kind: String, val founder: Boolean,
    ) {
        val eyes = mutableListOf<String>()
        var wornEye: String? = null
        /** The hand-down chain: `owner`, `since`, `giftFrom`. */
        val chain = mutableListOf<JsonObject>()
        val journey = mutableListOf<Pos>()
    }

    data class Pos(val lat: Double, val lon: Double, val at: Long)

    class Order(val id: String, val owner: String, val productId: String, val stoneId: String?, val gift: JsonObject?) {
        var status = "pending"
        var paidAt: Long? = null
        /** Whether what was paid for has been handed out. */
        var used = false
    }

    class Gift(
        val id: String, val code: String, val from: String, val fromName: String, val email: String,
        val recipientName: String?, val message: String?, val createdAt: Long, val expiresAt: Long,
    ) {
        var redeemedAt: Long? = null
        fun status(now: Long) = when {
            redeemedAt != null -> "redeemed"
            now > expiresAt -> "expired"
            else -> "sent"
        }
    }

    class Trade(val token: String, val owner: String, val stoneId: String, val expectedStoneId: String?, val expiresAt: Long) {
        var status = "open"
        /** The stone the offering owner received. */
        var received: String? = null
    }

    val owners = linkedMapOf<String, Owner>()
    /** Session token → owner id. */
    val tokens = linkedMapOf<String, String>()
    val stones = linkedMapOf<String, StoneRec>()
    val orders = linkedMapOf<String, Order>()
    val gifts = linkedMapOf<String, Gift>()
    val trades = linkedMapOf<String, Trade>()
    val withdrawals = mutableListOf<JsonObject>()
    /** The release the update feed offers. */
    var latestVersionCode = 14
    var latestVersionName = "1.1.2"
    /** When set, the next request gets this status with no body. */
    var failNext: Int? = null
    private var nextSerial = 1

    private val lines = Collections.synchronizedList(mutableListOf<String>())
    /** Every line the server wrote, oldest first. */
    val log: List<String> get() = synchronized(lines) { lines.toList() }

    private val random = SecureRandom()
    private val json = Json { ignoreUnknownKeys = true }
    private var server: HttpsServer? = null
    private val apiBase get() = URI(System.getProperty("evravik.api.base") ?: "https://localhost:8443/api")
    private val updatePath get() = URI(System.getProperty("evravik.update.base") ?: "https://localhost:8443/updates").path.trimEnd('/')
    private val origin get() = apiBase.let { "${it.scheme}://${it.authority}" }

    /**
     * Starts serving; a second call does nothing. When the port is taken already (by this server
     * loaded in another class loader), this one stays off.
     */
    @Synchronized
    fun start() {
        if (server != null) return
        val base = apiBase
        val pass = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("target/server.p12").inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val s = try {
            HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), if (base.port > 0) base.port else 443), 0)
        } catch (_: BindException) {
            return
        }
        s.httpsConfigurator = HttpsConfigurator(ssl)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        say("serving $base")
    }

    /** Stops serving (the state stays), so that callers find no server; [start] serves again. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun grant(o: Order) {
        val owner = owners[o.owner] ?: return
        val stone = o.stoneId?.let { stones[it] }
        when (o.productId) {
            "adoption_unlock" -> { owner.unlocked = true; stone?.let { if ("three" !in it.eyes) it.eyes += "three" } }
            "eyes_wobbly", "eyes_sleepy" -> stone?.let {
                val eye = o.productId.removePrefix("eyes_")
                if (eye !in it.eyes) it.eyes += eye
                it.wornEye = eye
            }
            "extra_stone" -> owner.stoneCredits++
            // A gift without a recipient waits for POST /v1/gifts with this order as its purchase.
            "gift_stone" -> if (o.gift == null) return else sendGift(owner, o.gift)
        }
        o.used = true
    }

    private fun say(line: String) {
        lines += line
        println("[stub-server] $line")
    }

    private fun now() = System.currentTimeMillis()

    // ── Transport ──────────────────────────────────────────────────────────

    private class Fail(val code: Int, val error: String) : Exception(error)
    private class Raw(val code: Int, val body: ByteArray?, val type: String, val etag: String? = null)

    private fun fail(code: Int, error: String): Nothing = throw Fail(code, error)

    private fun handle(ex: HttpExchange) {
        val reply: Any? = try {
            failNext?.let { failNext = null; fail(it, "") }
            val text = ex.requestBody.use { it.readBytes().decodeToString() }
            val body = if (text.isBlank()) JsonObject(emptyMap())
            else runCatching { json.parseToJsonElement(text).jsonObject }.getOrElse { fail(400, "invalid_json") }
            synchronized(this) { route(ex, body) }
        } catch (f: Fail) {
            if (f.error.isEmpty()) Raw(f.code, null, "") else Raw(f.code, """{"error":"${f.error}"}""".encodeToByteArray(), "application/json")
        } catch (e: Exception) {
            say("error: $e")
            Raw(500, """{"error":"server_error"}""".encodeToByteArray(), "application/json")
        }
        val raw = when (reply) {
            null -> Raw(204, null, "")
            is JsonElement -> Raw(200, reply.toString().encodeToByteArray(), "application/json")
            else -> reply as Raw
        }
        raw.etag?.let { ex.responseHeaders.set("ETag", it) }
        if (raw.body == null) ex.sendResponseHeaders(raw.code, -1)
        else {
            ex.responseHeaders.set("Content-Type", raw.type)
            ex.sendResponseHeaders(raw.code, raw.body.size.toLong())
            ex.responseBody.use { it.write(raw.body) }
        }
        ex.close()
    }

    private fun route(ex: HttpExchange, b: JsonObject): Any? {
        val m = ex.requestMethod
        val full = ex.requestURI.rawPath.trimEnd('/')
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        if (m == "GET" && full.endsWith("/v1/content")) return content(query["lang"] ?: "en", ex.requestHeaders.getFirst("If-None-Match"))
        if (m == "GET" && full.startsWith("$updatePath/")) return update(full.removePrefix("$updatePath/"))
        if (m == "GET" && full.startsWith("/pay/")) return payPage(full.removePrefix("/pay/"))
        val p = full.removePrefix(apiBase.path.trimEnd('/'))
        val s = p.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val me by lazy { tokens[token]?.let { owners[it] } ?: fail(401, "unauthorized") }
        // What an order bought is handed out on the owner's first request after it was paid. The
        // stand-in takes no money, so only test code marks an order paid.
        tokens[token]?.let { owner -> orders.values.filter { it.owner == owner && it.status == "paid" && !it.used }.forEach(::grant) }
        val id = s.getOrNull(2).orEmpty()
        return when {
            m == "POST" && p == "/v1/owners" -> register(b)
            m == "GET" && p == "/v1/me" -> meJson(me)
            m == "PUT" && p == "/v1/me" -> {
                b.str("language")?.let { me.language = it }
                b.str("city")?.let { me.city = it; me.cityFromLocation = false }
                meJson(me)
            }
            m == "DELETE" && p == "/v1/me" -> deleteOwner(me)
            m == "PUT" && p == "/v1/me/profile" -> {
                me.birthDate = birthDate(b)
                me.profileComplete = true
                meJson(me)
            }
            m == "POST" && p == "/v1/confirm/resend" -> { sendConfirmLink(me); null }
            m == "GET" && p == "/v1/confirm" -> confirm(query["t"])
            m == "POST" && p == "/v1/login" -> login(b)
            m == "POST" && p == "/v1/login/verify" -> verifyLogin(b)
            m == "POST" && p == "/v1/auth/google" -> google(b)
            m == "GET" && p == "/v1/info" -> buildJsonObject {
                val google = System.getProperty("evravik.google.stub") == "on"
                put("founderWindowOpen", nextSerial <= FOUNDER_STONES)
                put("googleSignIn", google)
                put("googleClientId", if (google) "stub-client" else null)
            }
            m == "GET" && p == "/v1/stats" -> buildJsonObject {
                put("stones", stones.size)
                put("keepers", stones.values.map { it.owner }.distinct().size)
            }
            m == "POST" && p == "/v1/stones" -> adopt(me, b)
            m == "PUT" && s.size == 4 && s[1] == "stones" && s[3] == "eye" -> {
                val stone = myStone(me, id)
                val eye = b.str("eye")
                if (eye != null && eye !in stone.eyes) fail(400, "eye_not_owned")
                stone.wornEye = eye
                stoneJson(stone)
            }
            m == "DELETE" && s.size == 3 && s[1] == "stones" -> { stones.remove(myStone(me, id).id); null }
            m == "GET" && s.size == 4 && s[1] == "stones" && s[3] == "journey" -> journey(myStone(me, id))
            m == "POST" && p == "/v1/purchases" -> {
                grant(purchase(me, b.str("purchaseToken"), b.str("productId") ?: ""))
                meJson(me)
            }
            m == "PUT" && p == "/v1/position" -> { position(me, b); null }
            m == "GET" && p == "/v1/radar" -> radar(me)
            m == "GET" && p == "/v1/map" -> worldMap()
            m == "POST" && p == "/v1/gifts" -> {
                if (!me.confirmed) fail(403, "email_not_confirmed")
                val o = purchase(me, b.str("purchaseToken"), "gift_stone")
                val g = sendGift(me, b)
                o.used = true
                giftJson(g)
            }
            m == "GET" && p == "/v1/gifts" -> JsonArray(gifts.values.filter { it.from == me.id }.map(::giftJson))
            m == "POST" && p == "/v1/gifts/redeem" -> redeem(me, b)
            m == "POST" && p == "/v1/trades" -> offer(me, b)
            m == "POST" && p == "/v1/trades/accept" -> accept(me, b)
            m == "GET" && s.size == 3 && s[1] == "trades" -> {
                val t = myTrade(me, id)
                buildJsonObject {
                    put("status", t.status)
                    put("received", t.received?.let { stones[it] }?.let(::stoneJson) ?: JsonNull)
                }
            }
            m == "DELETE" && s.size == 3 && s[1] == "trades" -> {
                val t = myTrade(me, id)
                if (t.status != "open") fail(409, "offer")
                t.status = "cancelled"
                null
            }
            m == "POST" && p == "/v1/checkout" -> checkout(me, b)
            m == "GET" && p == "/v1/orders" -> JsonArray(orders.values.filter { it.owner == me.id }.map(::orderJson))
            m == "GET" && s.size == 3 && s[1] == "orders" ->
                orders[id]?.takeIf { it.owner == me.id }?.let(::orderJson) ?: fail(404, "not_found")
            m == "POST" && p == "/v1/withdrawals" -> withdraw(tokens[token], b)
            else -> fail(404, "not_found")
        }
    }

    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
    private fun code(n: Int, alphabet: String) = (1..n).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
    private fun validEmail(e: String?) = e != null && Regex("""^[^@\s]+@[^@\s]+\.[^@\s]{2,}$""").matches(e)

    // ── Owners, log-in and confirmation ────────────────────────────────────

    private fun birthDate(b: JsonObject): String {
        val birth = runCatching { LocalDate.parse(b.str("birthDate")) }.getOrElse { fail(400, "invalid_birth_date") }
        if (Period.between(birth, LocalDate.now()).years < MIN_AGE) fail(400, "too_young")
        if (b.str("consent") != "true") fail(400, "consent_required")
        return birth.toString()
    }

    private fun newToken(o: Owner) = UUID.randomUUID().toString().also { tokens[it] = o.id }

    private fun register(b: JsonObject): JsonElement {
        val email = b.str("email")?.trim()?.lowercase(Locale.ROOT)
        if (!validEmail(email)) fail(400, "invalid_email")
        val birth = birthDate(b)
        if (owners.values.any { it.email == email }) fail(409, "email_taken")
        val o = Owner(UUID.randomUUID().toString(), b.str("name")?.trim().orEmpty(), email, birth, b.str("language"))
        owners[o.id] = o
        sendConfirmLink(o)
        return buildJsonObject { put("ownerId", o.id); put("token", newToken(o)); put("confirmed", false) }
    }

    private fun sendConfirmLink(o: Owner) {
        o.confirmToken = UUID.randomUUID().toString()
        say("confirmation link for ${o.email}: $origin${apiBase.path.trimEnd('/')}/v1/confirm?t=${o.confirmToken}")
    }

    private fun confirm(t: String?): Raw {
        val o = owners.values.firstOrNull { t != null && it.confirmToken == t } ?: fail(404, "not_found")
        o.confirmed = true
        o.confirmToken = null
        say("confirmed ${o.email}")
        return Raw(200, "<html><body><p>E-mail confirmed. Back to the app.</p></body></html>".encodeToByteArray(), "text/html")
    }

    private fun login(b: JsonObject): Any? {
        val email = b.str("email")?.trim()?.lowercase(Locale.ROOT)
        if (!validEmail(email)) fail(400, "invalid_email")
        val o = owners.values.firstOrNull { it.email == email }
        if (o == null) say("log-in asked for $email: no such owner")
        else {
            o.loginCode = code(8, "0123456789")
            say("login code for $email: ${o.loginCode}")
        }
        return null
    }

    private fun verifyLogin(b: JsonObject): JsonElement {
        val email = b.str("email")?.trim()?.lowercase(Locale.ROOT)
        val o = owners.values.firstOrNull { it.email == email && it.loginCode != null && it.loginCode == b.str("code") }
            ?: fail(400, "invalid_code")
        o.loginCode = null
        // The code came by mail, so the address is proven.
        o.confirmed = true
        return buildJsonObject { put("ownerId", o.id); put("token", newToken(o)); put("confirmed", true) }
    }

    /** Accepts the ID tokens of the app's Google sign-in stand-in: `stub-id-token.` + base64url(e-mail). */
    private fun google(b: JsonObject): JsonElement {
        if (System.getProperty("evravik.google.stub") != "on") fail(400, "google_unavailable")
        val email = b.str("idToken")?.takeIf { it.startsWith("stub-id-token.") }
            ?.let { runCatching { Base64.getUrlDecoder().decode(it.removePrefix("stub-id-token.")).decodeToString() }.getOrNull() }
            ?.lowercase(Locale.ROOT)?.takeIf(::validEmail) ?: fail(401, "invalid_token")
        val o = owners.values.firstOrNull { it.email == email }
            ?: Owner(UUID.randomUUID().toString(), "", email, null, b.str("language")).also {
                it.profileComplete = false
                owners[it.id] = it
            }
        o.googleLinked = true
        o.confirmed = true
        return buildJsonObject {
            put("ownerId", o.id); put("token", newToken(o)); put("confirmed", true); put("profileComplete", o.profileComplete)
        }
    }

    private fun deleteOwner(o: Owner): Any? {
        owners.remove(o.id)
        tokens.values.removeAll { it == o.id }
        stones.values.removeAll { it.owner == o.id }
        say("deleted owner ${o.email}")
        return null
    }

    private fun trialDaysLeft(o: Owner, now: Long) = (TRIAL_DAYS - ((now - o.trialStartedAt) / DAY_MS).toInt()).coerceAtLeast(0)
    private fun inCustody(o: Owner, now: Long = now()) = !o.unlocked && trialDaysLeft(o, now) == 0

    private fun meJson(o: Owner): JsonElement = buildJsonObject {
        val now = now()
        put("ownerId", o.id); put("name", o.name); put("email", o.email); put("confirmed", o.confirmed)
        put("city", o.city); put("language", o.language); put("trialStartedAt", o.trialStartedAt)
        put("trialDaysLeft", trialDaysLeft(o, now)); put("unlocked", o.unlocked); put("inCustody", inCustody(o, now))
        putJsonArray("stones") { stones.values.filter { it.owner == o.id }.forEach { add(stoneJson(it)) } }
        put("firstStoneUsed", o.firstStoneUsed); put("cityFromLocation", o.cityFromLocation)
        putJsonArray("pendingGifts") {
            gifts.values.filter { it.email == o.email && it.status(now) == "sent" }.forEach {
                add(buildJsonObject { put("id", it.id); put("fromName", it.fromName); put("message", it.message); put("createdAt", it.createdAt) })
            }
        }
        put("stoneCredits", o.stoneCredits); put("profileComplete", o.profileComplete); put("googleLinked", o.googleLinked)
    }

    // ── Stones ─────────────────────────────────────────────────────────────

    private fun stoneJson(s: StoneRec): JsonElement = buildJsonObject {
        put("id", s.id); put("seed", s.seed); put("serial", s.serial); put("name", s.name); put("adoptedAt", s.adoptedAt)
        putJsonArray("eyes") { s.eyes.forEach { add(it) } }
        put("wornEye", s.wornEye); put("chain", JsonArray(s.chain)); put("founder", s.founder); put("kind", s.kind)
    }

    private fun myStone(o: Owner, id: String) = stones[id]?.takeIf { it.owner == o.id } ?: fail(404, "not_found")

    private fun newStone(o: Owner, name: String?, seed: Long?, kind: String?, giftFrom: String? = null): StoneRec {
        val clean = name?.trim().orEmpty()
        if (clean.isEmpty() || clean.length > 30) fail(400, "invalid_name")
        val now = now()
        val founder = nextSerial <= FOUNDER_STONES
        val s = StoneRec(UUID.randomUUID().toString(), seed ?: random.nextLong(), nextSerial++, clean, now, o.id, kind ?: "pebble", founder)
        if (founder) { s.eyes += "founder"; s.wornEye = "founder" }
        s.chain += buildJsonObject { put("owner", o.name); put("since", now); put("giftFrom", giftFrom) }
        stones[s.id] = s
        return s
    }

    /** The free first stone, a paid extra-stone order given as purchase token, or a stone credit. */
    private fun adopt(o: Owner, b: JsonObject): JsonElement {
        val pass = b.str("purchaseToken")
        when {
            pass != null -> purchase(o, pass, "extra_stone").used = true
            !o.firstStoneUsed -> o.firstStoneUsed = true
            o.stoneCredits > 0 -> o.stoneCredits--
            else -> fail(402, "payment_required")
        }
        return stoneJson(newStone(o, b.str("name"), b.str("seed")?.toLongOrNull(), b.str("kind")))
    }

    /** A purchase token is the id of one of the owner's paid orders for [product], used once. */
    private fun purchase(o: Owner, pass: String?, product: String): Order {
        val order = orders[pass]?.takeIf { it.owner == o.id && it.productId == product && it.status == "paid" }
            ?: fail(400, "purchase_invalid")
        if (order.used) fail(409, "purchase_used")
        return order
    }

    // ── Positions, radar, map, journey ─────────────────────────────────────

    private fun km(a: Pos, b: Pos): Double {
        val r = Math.PI / 180
        val h = sin((b.lat - a.lat) * r / 2).let { it * it } +
            cos(a.lat * r) * cos(b.lat * r) * sin((b.lon - a.lon) * r / 2).let { it * it }
        return 2 * 6371 * asin(sqrt(h))
    }

    private fun position(o: Owner, b: JsonObject) {
        val lat = b.str("lat")?.toDoubleOrNull() ?: fail(400, "invalid_position")
        val lon = b.str("lon")?.toDoubleOrNull() ?: fail(400, "invalid_position")
        val pos = Pos(lat, lon, now())
        o.position = pos
        o.presence = b["stones"]?.jsonArray?.map { it.jsonObject }?.filter { stones[it.str("id")]?.owner == o.id }.orEmpty()
        o.presence.forEach { p ->
            val j = stones.getValue(p.str("id")!!).journey
            if (j.lastOrNull()?.let { it.lat == lat && it.lon == lon } != true) j += pos
        }
        // Without a city of its own, the owner's city is the whole-degree square it is in.
        if (o.city.isNullOrBlank() || o.cityFromLocation) {
            o.city = String.format(Locale.ROOT, "%d°%s %d°%s", abs(lat).roundToInt(), if (lat < 0) "S" else "N",
                abs(lon).roundToInt(), if (lon < 0) "W" else "E")
            o.cityFromLocation = true
        }
    }

    private fun radarStone(p: JsonObject) = buildJsonObject {
        put("name", p.str("name")); put("serial", p.str("serial")?.toInt()); put("wornEye", p.str("wornEye"))
        put("seed", p.str("seed")?.toLong()); put("kind", p.str("kind") ?: "pebble")
    }

    /** Everyone in the owner's city, a sample of the others' stones, and theirs within 25 km. */
    private fun radar(o: Owner): JsonElement {
        val city = o.city.orEmpty()
        val here = owners.values.filter { city.isNotEmpty() && it.city == city }
        val others = owners.values.filter { it.id != o.id && it.position != null }
        return buildJsonObject {
            put("city", city); put("keepers", here.size); put("stones", here.sumOf { it.presence.size })
            put("sample", JsonArray(here.filter { it.id != o.id }.flatMap { it.presence }.take(12).map(::radarStone)))
            put("nearby", buildJsonArray {
                val mine = o.position ?: return@buildJsonArray
                others.forEach { other ->
                    val d = km(mine, other.position!!)
                    if (d <= 25) other.presence.forEach { add(JsonObject(radarStone(it) + ("km" to JsonPrimitive(d.roundToInt())))) }
                }
            })
        }
    }

    /** Stones by whole-degree cell, from each owner's last position. */
    private fun worldMap(): JsonElement {
        val cells = owners.values.filter { it.position != null && it.presence.isNotEmpty() }
            .groupBy { floor(it.position!!.lat) to floor(it.position!!.lon) }
            .map { (cell, os) -> Triple(cell.first + 0.5, cell.second + 0.5, os.sumOf { it.presence.size }) }
        return buildJsonObject {
            put("cells", JsonArray(cells.map { buildJsonObject { put("lat", it.first); put("lon", it.second); put("stones", it.third) } }))
            put("total", cells.sumOf { it.third })
        }
    }

    private fun journey(s: StoneRec): JsonElement = buildJsonObject {
        put("points", JsonArray(s.journey.map { buildJsonObject { put("lat", it.lat); put("lon", it.lon); put("at", it.at) } }))
        put("countries", JsonArray(emptyList()))
        put("km", s.journey.zipWithNext { a, b -> km(a, b) }.sum().roundToInt())
    }

    // ── Gifts ──────────────────────────────────────────────────────────────

    private fun giftJson(g: Gift): JsonElement = buildJsonObject {
        put("id", g.id); put("email", g.email); put("recipientName", g.recipientName); put("status", g.status(now()))
        put("createdAt", g.createdAt); put("expiresAt", g.expiresAt); put("redeemedAt", g.redeemedAt)
    }

    /** Makes the gift and "mails" its code: the code goes to the log. */
    private fun sendGift(from: Owner, b: JsonObject): Gift {
        val email = b.str("email")?.trim()?.lowercase(Locale.ROOT)
        if (!validEmail(email)) fail(400, "invalid_email")
        if (email == from.email) fail(400, "own_gift")
        val now = now()
        val code = code(12, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789").chunked(4).joinToString("-")
        val g = Gift(UUID.randomUUID().toString(), code, from.id, from.name, email!!, b.str("recipientName"),
            b.str("message"), now, now + 365 * DAY_MS)
        gifts[g.id] = g
        say("gift code for $email from ${from.name}: $code")
        return g
    }

    private fun redeem(o: Owner, b: JsonObject): JsonElement {
        if (!o.confirmed) fail(403, "email_not_confirmed")
        val typed = b.str("code")?.filter { it.isLetterOrDigit() }?.uppercase(Locale.ROOT)
        val g = gifts.values.firstOrNull {
            if (typed != null) it.code.replace("-", "") == typed else it.id == b.str("giftId") && it.email == o.email
        }?.takeIf { it.status(now()) == "sent" } ?: fail(404, "invalid_gift")
        if (g.from == o.id) fail(400, "own_gift")
        val stone = newStone(o, b.str("name"), b.str("seed")?.toLongOrNull(), b.str("kind"), giftFrom = g.fromName)
        g.redeemedAt = now()
        return stoneJson(stone)
    }

    // ── Trades ─────────────────────────────────────────────────────────────

    private fun tradeCheck(o: Owner) {
        if (!o.confirmed) fail(403, "email_not_confirmed")
        if (inCustody(o)) fail(403, "in_custody")
    }

    private fun myTrade(o: Owner, token: String) = trades[token]?.takeIf { it.owner == o.id }?.also {
        if (it.status == "open" && now() > it.expiresAt) it.status = "expired"
    } ?: fail(404, "offer")

    /** Offers a stone under a six-digit code. */
    private fun offer(o: Owner, b: JsonObject): JsonElement {
        tradeCheck(o)
        val stone = myStone(o, b.str("stoneId").orEmpty())
        val now = now()
        if (trades.values.any { it.stoneId == stone.id && it.status == "open" && now <= it.expiresAt }) fail(409, "offer_open")
        var token: String
        do token = code(6, "0123456789") while (token in trades)
        trades[token] = Trade(token, o.id, stone.id, b.str("expectedStoneId"), now + TRADE_MS)
        return buildJsonObject { put("token", token); put("expiresAt", now + TRADE_MS) }
    }

    /** Swaps the offered stone and the accepting owner's; each joins the other's chain. */
    private fun accept(o: Owner, b: JsonObject): JsonElement {
        val t = trades[b.str("token")] ?: fail(404, "offer")
        if (t.status == "open" && now() > t.expiresAt) t.status = "expired"
        if (t.status == "expired") fail(410, "offer_expired")
        if (t.status != "open") fail(409, "offer")
        if (t.owner == o.id) fail(400, "own_offer")
        tradeCheck(o)
        val mine = myStone(o, b.str("stoneId").orEmpty())
        if (t.expectedStoneId != null && t.expectedStoneId != mine.id) fail(409, "offer")
        val offerer = owners[t.owner] ?: fail(404, "offer")
        val theirs = stones[t.stoneId]?.takeIf { it.owner == offerer.id } ?: fail(404, "offer")
        val now = now()
        theirs.owner = o.id
        theirs.chain += buildJsonObject { put("owner", o.name); put("since", now) }
        mine.owner = offerer.id
        mine.chain += buildJsonObject { put("owner", offerer.name); put("since", now) }
        t.status = "done"
        t.received = mine.id
        return stoneJson(theirs)
    }

    // ── Checkout, orders, withdrawals ──────────────────────────────────────

    private fun orderJson(o: Order): JsonElement = buildJsonObject {
        put("id", o.id); put("productId", o.productId); put("status", o.status); put("amount", PRICE_CENTS)
        put("currency", "eur"); put("paidAt", o.paidAt)
    }

    /** Creates a pending order and the url of its payment page, which never takes money. */
    private fun checkout(o: Owner, b: JsonObject): JsonElement {
        if (!o.confirmed) fail(403, "email_not_confirmed")
        val product = b.str("productId")?.takeIf { it in PRODUCTS } ?: fail(400, "invalid_product")
        val stoneId = b.str("stoneId")?.let { myStone(o, it).id }
        if (product.startsWith("eyes_") && stoneId == null) fail(400, "invalid_stone")
        val gift = (b["gift"] as? JsonObject)?.takeIf { product == "gift_stone" }
        gift?.let { if (!validEmail(it.str("email"))) fail(400, "invalid_email") }
        val order = Order("ord_" + code(16, "abcdefghijklmnopqrstuvwxyz0123456789"), o.id, product, stoneId, gift)
        orders[order.id] = order
        val url = "$origin/pay/${order.id}"
        say("order ${order.id} for ${o.email}: $product, payment page $url (takes no money)")
        return buildJsonObject { put("orderId", order.id); put("url", url) }
    }

    private fun payPage(id: String): Raw {
        val o = orders[id] ?: fail(404, "not_found")
        val html = "<html><body><p>Payment stand-in: order ${o.id} (${o.productId}) stays unpaid, no money is taken " +
            "here.</p><p><a href=\"evravik://checkout?o=${o.id}&s=cancel\">Back to the app</a></p></body></html>"
        return Raw(200, html.encodeToByteArray(), "text/html")
    }

    private fun withdraw(ownerId: String?, b: JsonObject): JsonElement {
        val email = b.str("email")?.trim()?.lowercase(Locale.ROOT)
        if (b.str("name").isNullOrBlank() || !validEmail(email)) fail(400, "invalid_request")
        val orderId = b.str("orderId")
        if (orderId != null && orders[orderId]?.owner.let { it == null || it != ownerId }) fail(404, "not_found")
        val id = UUID.randomUUID().toString()
        val w = buildJsonObject { put("id", id); put("receivedAt", now()); put("email", email) }
        withdrawals += w
        say("withdrawal $id from $email for order ${orderId ?: "-"}")
        return w
    }

    // ── Content pack and update feed ───────────────────────────────────────

    private fun content(lang: String, ifNoneMatch: String?): Raw {
        val etag = "\"content-$lang-1\""
        if (ifNoneMatch == etag) return Raw(304, null, "", etag)
        val pack = buildJsonObject { put("version", 1); put("lang", lang); put("pools", JsonObject(emptyMap())) }
        return Raw(200, pack.toString().encodeToByteArray(), "application/json", etag)
    }

    private fun update(file: String): Any = when (file) {
        "latest.json" -> buildJsonObject {
            put("versionCode", latestVersionCode); put("versionName", latestVersionName)
            put("url", "$origin$updatePath/evravik-$latestVersionName.apk")
        }
        "evravik-$latestVersionName.apk" -> {
            // An archive in the shape of an APK; it holds only a note, so no installer takes it.
            val bytes = ByteArrayOutputStream().also { out ->
                ZipOutputStream(out).use { it.putNextEntry(ZipEntry("README")); it.write("stand-in $latestVersionName".encodeToByteArray()) }
            }.toByteArray()
            Raw(200, bytes, "application/vnd.android.package-archive")
        }
        else -> fail(404, "not_found")
    }
}
