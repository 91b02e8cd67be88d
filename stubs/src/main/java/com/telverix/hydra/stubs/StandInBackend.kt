package com.telverix.hydra.stubs

// Stand-in for the Hydra SDK's backend, which can't be had here: a small HTTPS server on
// 127.0.0.1, written from the SDK's own calls. It issues and checks client credentials and OAuth
// tokens, decrypts the encrypted bodies with the SDK's key code, serves the SDK config it keeps,
// creates, updates and merges visitors, and stores every event and log it receives, answering each
// event by its own id; it serves the push messages it holds to the pull route, and the media
// files pushes point at. Tests and the example start it in the JVM that hosts the SDK.

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.telverix.hydra.android.sdk.utils.XORCipher
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import unnamed.SecurityUtil
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import kotlin.reflect.KMutableProperty0

class StandInBackend : AutoCloseable {

    /** One request as it arrived: the body decrypted when it came encrypted. */
    data class Received(val method: String, val path: String, val query: String?, val headers: Map<String, String>, val body: String)

    data class Visitor(val id: String, val externalId: String, var profile: JsonObject, var mergedInto: String? = null)

    private class Token(val kind: String, val expiresAt: Long)

    // ── What the SDK config says, and the switches a test sets ─────────────────────────────────
    @Volatile var visitorTrackingEnabled = true
    @Volatile var configs: Map<String, String> = mapOf("loginIdentifierType" to "externalId")
    /** The next this many config requests fail with 500. */
    @Volatile var failingConfigRequests = 0
    @Volatile var tokenLifetimeSeconds = 3600
    /** The next this many legacy event requests fail with 500. */
    @Volatile var failingEventRequests = 0
    /** The next this many merge requests fail with 500. */
    @Volatile var failingMergeRequests = 0
    /** While set, legacy events are stored but left out of the answer. */
    @Volatile var answerLegacyEvents = true

    // ── What the stand-in keeps ──────────────────────────────────────────────────────────────
    val requests: MutableList<Received> = Collections.synchronizedList(mutableListOf())
    val visitors = ConcurrentHashMap<String, Visitor>()
    /** Every event received, keyed by the path it came to. */
    val events: MutableList<Pair<String, JsonObject>> = Collections.synchronizedList(mutableListOf())
    val logs: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())
    /** Files served as they are under /media/, by name: the images and videos pushes point at. */
    val media = ConcurrentHashMap<String, ByteArray>()
    /** Messages held for the pull route: the push token they are for, when, and the payload. */
    val heldMessages: MutableList<Triple<String, Long, Map<String, String>>> = Collections.synchronizedList(mutableListOf())
    // ── Gamification: what the server serves, and what it keeps per user ────────────────────
    @Volatile var gamificationWriteKey = "write-key-1"
    /** Campaigns and entry points as their JSON objects; a test or the example fills them. */
    val campaigns: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())
    val entryPoints: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())
    /** Entry point states by user, then by entry point id. */
    val entryPointStates = ConcurrentHashMap<String, MutableMap<String, JsonObject>>()
    val analytics: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())
    private val players = ConcurrentHashMap<String, String>()
    private val clients = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap<String, Token>()

    private val gson = Gson()
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The SDK's base URL: the API lives under /hydra/, the DLR endpoint at the root. */
    val baseUrl: String get() = "https://127.0.0.1:${server.address.port}/hydra/"

    /** The gamification base URL: API, events and stream all live under /gamification. */
    val gamificationUrl: String get() = "https://127.0.0.1:${server.address.port}/gamification"

    /** The pin of the server's key, as HydraConfig's sslPublicKey takes it. */
    val pin: String = Base64.getEncoder().encodeToString(
        MessageDigest.getInstance("SHA-256").digest(certificate.certificate.publicKey.encoded)
    )

    init {
        server.httpsConfigurator = HttpsConfigurator(
            HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext()
        )
        // Made anew each time, with the security providers of the sandbox that starts the backend.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
        )
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    fun received(path: String): List<Received> = requests.filter { it.path.endsWith(path) }

    // ── Routing ──────────────────────────────────────────────────────────────────────────────
    private fun handle(exchange: HttpExchange) {
        val raw = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val headers = exchange.requestHeaders.mapValues { it.value.joinToString(",") }
            .mapKeys { it.key.lowercase(Locale.US) }
        val body = if (headers["x-cap-enc-key-type"].isNullOrBlank() || raw.isBlank()) raw
        else SecurityUtil.decrypt(raw, XORCipher.getSecretKey()) ?: raw
        val path = exchange.requestURI.path
        val received = Received(exchange.requestMethod, path, exchange.requestURI.rawQuery, headers, body)
        requests.add(received)
        if (path.startsWith("/media/")) {
            val file = media[path.removePrefix("/media/")]
            exchange.sendResponseHeaders(if (file == null) 404 else 200, file?.size?.toLong() ?: -1)
            file?.let { exchange.responseBody.write(it) }
            return
        }
        val (code, answer) = try {
            route(received)
        } catch (e: Exception) {
            400 to mapOf("errors" to listOf(e.message))
        }
        val bytes = gson.toJson(answer).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(r: Received): Pair<Int, Any> =
        if (r.path.startsWith("/gamification/")) gamification(r, r.path.removePrefix("/gamification")) else hydra(r)

    private fun hydra(r: Received): Pair<Int, Any> = when ("${r.method} ${r.path.removePrefix("/hydra")}") {
        "GET /sdk/v2/config" -> config()
        "POST /sdk/oauth/authorize", "POST /oauth/authorize" -> authorize(r)
        "POST /sdk/oauth/token" -> token(r, "VISITOR")
        "POST /oauth/token" -> token(r, "LEGACY")
        "POST /sdk/v2/visitors" -> createVisitor(r)
        "PUT /sdk/v2/visitors" -> updateVisitor(r)
        "POST /sdk/v2/visitors/merge" -> merge(r)
        "POST /api/v1/mobile/events", "POST /api/v1/mobile/userEvents" ->
            authorized(r, "VISITOR") { visitorEvents(r, "eventExternalId") }
        "POST /api/v1/mappsdk/dlr" -> visitorEvents(r, "eventRefId")
        "POST /mapp/events" -> authorized(r, "LEGACY") { legacyEvents(r) }
        "POST /mapp/messageInfo" -> authorized(r, "LEGACY") { pull(r) }
        "POST /mapp/logs" -> authorized(r, "LEGACY") { logs.add(json(r)); 200 to mapOf("status" to status(true)) }
        else -> 404 to mapOf("errors" to listOf("no such endpoint: ${r.method} ${r.path}"))
    }

    private fun config(): Pair<Int, Any> {
        if (failNext(::failingConfigRequests)) return 500 to mapOf("errors" to listOf("config unavailable"))
        return 200 to mapOf(
            "data" to mapOf("configs" to configs, "visitorTrackingEnabled" to visitorTrackingEnabled),
            "warnings" to emptyList<String>(), "errors" to emptyList<String>()
        )
    }

    // ── Credentials and tokens ───────────────────────────────────────────────────────────────
    private fun authorize(r: Received): Pair<Int, Any> {
        val request = json(r)
        val accountId = request.get("account_id")?.asString
        if (accountId.isNullOrBlank() || request.get("bundle_identifier") == null) {
            return 400 to mapOf("errors" to listOf("account_id and bundle_identifier are required"))
        }
        // The legacy call also names the app in Basic auth as accountId:packageName.
        r.headers["authorization"]?.let { header ->
            val basic = String(Base64.getMimeDecoder().decode(header.removePrefix("Basic ").trim()))
            if (basic != "$accountId:${request.get("bundle_identifier").asString}") return 401 to mapOf("errors" to listOf("bad client"))
        }
        val clientId = UUID.randomUUID().toString()
        val secret = UUID.randomUUID().toString()
        clients[clientId] = secret
        return 200 to mapOf("client_id" to clientId, "client_secret" to secret)
    }

    private fun token(r: Received, kind: String): Pair<Int, Any> {
        val request = json(r)
        val clientId = request.get("client_id")?.asString
        if (request.get("grant_type")?.asString != "client_credentials" || clientId == null ||
            clients[clientId] != request.get("client_secret")?.asString
        ) return 401 to mapOf("errors" to listOf("invalid client"))
        val token = UUID.randomUUID().toString()
        tokens[token] = Token(kind, System.currentTimeMillis() + tokenLifetimeSeconds * 1000L)
        return 200 to mapOf("access_token" to token, "token_type" to "Bearer", "expires_in" to tokenLifetimeSeconds, "scope" to kind.lowercase())
    }

    private fun authorized(r: Received, kind: String, then: () -> Pair<Int, Any>): Pair<Int, Any> {
        val token = tokens[r.headers["authorization"]?.removePrefix("Bearer ")?.trim()]
        return if (token == null || token.kind != kind || token.expiresAt < System.currentTimeMillis()) {
            401 to mapOf("errors" to listOf("unauthorized"))
        } else then()
    }

    /** Lets every token issued so far run out. */
    fun expireTokens() = tokens.replaceAll { _, token -> Token(token.kind, 0) }

    // ── Visitors ─────────────────────────────────────────────────────────────────────────────
    private fun createVisitor(r: Received): Pair<Int, Any> {
        val request = json(r)
        val externalId = request.get("visitorExternalId").asString
        val visitor = Visitor(UUID.randomUUID().toString(), externalId, request)
        visitors[visitor.id] = visitor
        return 201 to visitorAnswer(visitor)
    }

    private fun updateVisitor(r: Received): Pair<Int, Any> {
        val query = query(r)
        val visitor = visitors.values.firstOrNull {
            query["identifierType"] == "visitorExternalId" && it.externalId == query["identifierValue"]
        } ?: return 404 to mapOf("errors" to listOf("no such visitor"))
        val request = json(r)
        request.getAsJsonObject("extendedFields")?.let { fields ->
            val merged = visitor.profile.getAsJsonObject("extendedFields") ?: JsonObject()
            fields.entrySet().forEach { (key, value) -> merged.add(key, value) }
            visitor.profile.add("extendedFields", merged)
        }
        request.get("profiles")?.let { visitor.profile.add("profiles", it) }
        return 200 to visitorAnswer(visitor)
    }

    private fun merge(r: Received): Pair<Int, Any> {
        if (failNext(::failingMergeRequests)) return 500 to mapOf("errors" to listOf("merge unavailable"))
        val request = json(r)
        val visitor = visitors[request.getAsJsonObject("visitor").get("identifierValue").asString]
            ?: return 404 to mapOf("errors" to listOf("no such visitor"))
        if (visitor.mergedInto != null) {
            return 400 to mapOf("status" to status(false, 1429, "visitor already merged"), "errors" to listOf("1429"))
        }
        val identifiers = request.getAsJsonObject("user").getAsJsonArray("profiles")
            .flatMap { it.asJsonObject.getAsJsonArray("identifiers") ?: emptyList() }
        visitor.mergedInto = identifiers.firstOrNull()?.asJsonObject?.get("value")?.asString ?: visitor.id
        return 200 to mapOf("status" to status(true), "warnings" to emptyList<String>(), "errors" to emptyList<String>())
    }

    private fun visitorAnswer(visitor: Visitor) = mapOf(
        "data" to mapOf("id" to visitor.id, "expiredAt" to iso(System.currentTimeMillis() + 86_400_000L)),
        "warnings" to emptyList<String>(), "errors" to emptyList<String>()
    )

    // ── Events ───────────────────────────────────────────────────────────────────────────────
    private fun visitorEvents(r: Received, idKey: String): Pair<Int, Any> {
        val request = json(r)
        if (request.get("request_id") == null || request.getAsJsonObject("visitor") == null) {
            return 400 to mapOf("status" to status(false, 400, "request_id and visitor are required"))
        }
        val answered = request.getAsJsonArray("events").map { event ->
            events.add(r.path to event.asJsonObject)
            mapOf("eventExternalId" to event.asJsonObject.get(idKey).asString, "status" to status(true))
        }
        return 200 to mapOf("status" to status(true), "events" to answered)
    }

    private fun legacyEvents(r: Received): Pair<Int, Any> {
        if (failNext(::failingEventRequests)) return 500 to mapOf("status" to status(false, 500, "events unavailable"))
        val request = json(r)
        if (request.get("request_id") == null) return 400 to mapOf("status" to status(false, 400, "request_id is required"))
        val answered = request.getAsJsonArray("events").map { event ->
            events.add(r.path to event.asJsonObject)
            mapOf("event_id" to event.asJsonObject.get("event_id").asString, "status" to status(true))
        }
        return 200 to mapOf("status" to status(true), "events" to if (answerLegacyEvents) answered else emptyList())
    }

    /** The messages held for the receiver since its last sync, each as a JSON string. */
    private fun pull(r: Received): Pair<Int, Any> {
        val request = json(r)
        val since = request.get("lastSyncTime")?.asLong ?: 0L
        val now = System.currentTimeMillis()
        val data = synchronized(heldMessages) {
            heldMessages.filter { it.first == request.get("receiver")?.asString && it.second in (since + 1)..now }
        }.map { gson.toJson(it.third) }
        return 200 to mapOf("last_sync_time" to now, "data" to data)
    }

    // ── Gamification ─────────────────────────────────────────────────────────────────────────
    private fun gamification(r: Received, path: String): Pair<Int, Any> {
        if ((r.headers["x-api-key"]) != gamificationWriteKey) return 401 to mapOf("error" to "bad write key")
        if (r.method == "POST" && path == "/user/v1/user/sdk/generateusertoken") {
            val userId = json(r).get("userId")?.asString ?: return 400 to mapOf("error" to "userId is required")
            val token = UUID.randomUUID().toString()
            players[token] = userId
            return 200 to mapOf("success" to true, "data" to mapOf("token" to token, "user" to mapOf("userId" to userId, "client" to "stand-in")))
        }
        val bearer = (r.headers["authorization"] ?: r.headers["x-glu-auth"])?.removePrefix("Bearer ")?.trim()
        val userId = players[bearer] ?: return 401 to mapOf("error" to "unauthorized")
        val query = query(r)
        val states = entryPointStates.getOrPut(userId) { ConcurrentHashMap() }
        return when {
            r.method == "GET" && path == "/reward/v1.1/user" ->
                200 to mapOf("defaultUrl" to "https://wallet.invalid/$userId", "campaigns" to campaigns, "loyaltyUrls" to emptyList<Any>())
            r.method == "GET" && path == "/entrypoints/v2/list/$gamificationWriteKey" -> {
                val wanted = query["campaignIds"]?.split(",")?.toSet().orEmpty()
                200 to mapOf("success" to true, "data" to entryPoints.filter { ep ->
                    (ep.getAsJsonObject("mobile")?.getAsJsonArray("content") ?: com.google.gson.JsonArray())
                        .any { it.asJsonObject.get("campaignId")?.asString in wanted }
                })
            }
            r.method == "GET" && path == "/entrypoints/v1/user/state" -> 200 to mapOf("states" to states.values)
            r.method == "POST" && path == "/entrypoints/v1/user/state" -> {
                val update = json(r)
                states[update.get("entrypointId").asString] = update
                200 to mapOf("success" to true)
            }
            r.method == "POST" && (path == "/v4/sdk" || path == "/server/v4") -> {
                analytics.add(json(r))
                200 to mapOf("success" to true)
            }
            else -> 404 to mapOf("error" to "no such endpoint: ${r.method} $path")
        }
    }

    /** Lets every gamification token issued so far lapse: the next call with one gets 401. */
    fun expireGamificationTokens() = players.clear()

    private fun status(success: Boolean, code: Int = 200, message: String = "OK") =
        mapOf("success" to success, "code" to code, "message" to message)

    /** Takes one of the failures a test asked for, if any are left. */
    private fun failNext(counter: KMutableProperty0<Int>): Boolean = synchronized(this) {
        (counter.get() > 0).also { if (it) counter.set(counter.get() - 1) }
    }

    private fun query(r: Received): Map<String, String> = r.query.orEmpty().split("&").filter { it.contains("=") }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun json(r: Received): JsonObject = JsonParser.parseString(r.body.ifBlank { "{}" }).asJsonObject

    private fun iso(millis: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))

    companion object {
        /**
         * One certificate for the whole JVM, kept in system properties because each Robolectric
         * sandbox loads this class anew. The JVM trusts it as the device would trust an installed
         * CA: it goes into the default trust store and the default HTTPS socket factory. Start the
         * backend inside a test (or the app's onCreate), where Robolectric's providers are in place.
         */
        val certificate: HeldCertificate by lazy {
            synchronized(System.getProperties()) {
                System.getProperty("hydra.standin.certificate")?.let { return@lazy HeldCertificate.decode(it) }
                val held = HeldCertificate.Builder().rsa2048().commonName("Hydra stand-in")
                    .addSubjectAlternativeName("127.0.0.1").addSubjectAlternativeName("localhost").build()
                val trustStore = File.createTempFile("hydra-standin", ".p12").apply { deleteOnExit() }
                KeyStore.getInstance("PKCS12").apply {
                    load(null, null)
                    setCertificateEntry("hydra-standin", held.certificate)
                    trustStore.outputStream().use { store(it, "standin".toCharArray()) }
                }
                System.setProperty("javax.net.ssl.trustStore", trustStore.path)
                System.setProperty("javax.net.ssl.trustStorePassword", "standin")
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
                System.setProperty("hydra.standin.certificate", held.certificatePem() + held.privateKeyPkcs8Pem())
                held
            }
        }
    }
}
