// A small working replacement of the app's backend, which can't be had here: the JDK's HTTP
// server, in-memory state seeded from seed.json beside this file, answering the paths the app
// calls in its envelope {isSuccess, message, code, value}. Each area adds its routes in its own
// file (AuthRoutes.kt, OrgRoutes.kt, ...) and one call in `init` below.
package ir.sellalor.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** A failed call: HTTP [status], and the envelope's message and [code]. */
class ApiError(val status: Int, message: String, val code: Int = status) : Exception(message)

fun fail(message: String, status: Int = 400, code: Int = status): Nothing = throw ApiError(status, message, code)

/** A handler's answer when it needs a message; any other return value is the envelope's value. */
class Reply(val value: Any?, val message: String)

/** One request as a handler sees it. */
class Req(val server: ReplacementServer, private val ex: HttpExchange, val params: Map<String, String>) {
    val method: String = ex.requestMethod
    val path: String = ex.requestURI.path.trim('/')
    val query: Map<String, String> = parseQuery(ex.requestURI.rawQuery)
    val body: JSONObject by lazy {
        ex.requestBody.readBytes().toString(Charsets.UTF_8).let { if (it.isBlank()) JSONObject() else JSONObject(it) }
    }
    val sessionToken: String? = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
        .map { it.trim().split('=', limit = 2) }.firstOrNull { it[0] == SESSION_COOKIE }?.getOrNull(1)

    /** The logged-in user, or null. */
    val userOrNull: JSONObject? get() = sessionToken?.let { server.sessions[it] }?.let { server.byId("users", it) }

    /** The logged-in user; a call without a session is answered 401. */
    fun user(): JSONObject = userOrNull ?: fail("ابتدا وارد حساب خود شوید", 401)

    fun param(name: String): Long = params[name]?.toLongOrNull() ?: fail("شناسه نامعتبر است", 404)

    fun setCookie(value: String) = ex.responseHeaders.add("Set-Cookie", value)

    companion object {
        const val SESSION_COOKIE = "sid"

        fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { p -> p.split('=', limit = 2).let { dec(it[0]) to dec(it.getOrElse(1) { "" }) } }

        private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
    }
}

private class Route(val method: String, val segments: List<String>, val handler: (Req) -> Any?)

class ReplacementServer(private val seedFile: File = File("stubs/server/seed.json")) {
    private val routes = mutableListOf<Route>()
    private var http: HttpServer? = null

    /** All state: the seed's tables (arrays of objects) and settings, changed by the calls. */
    var db = JSONObject()
        private set
    /** Session token → user id. */
    val sessions = mutableMapOf<String, Long>()
    /** Mobile → the last OTP "sent" to it. */
    private val otps = mutableMapOf<String, String>()

    /** The port of the last start; a start after stop() takes the same one again. */
    var port = 0
        private set
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        reset()
        authRoutes()
        orgRoutes()
        orgSettingsRoutes()
        contactRoutes()
        purchaseRoutes()
        // Before raffleRoutes: its api/raffles/{id} would take "buyers" for an id.
        raffleDetailRoutes()
        prizeRoutes()
        raffleRoutes()
        transactionRoutes()
        autoBuyRoutes()
        adminRoutes()
    }

    /** Adds a route; [path] has no leading slash and may hold `{name}` segments. */
    fun route(method: String, path: String, handler: (Req) -> Any?) {
        routes += Route(method, path.split('/'), handler)
    }

    fun start(port: Int = this.port): ReplacementServer = apply {
        if (http != null) return@apply
        http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
            start()
        }
        this.port = http!!.address.port
        log("listening on $baseUrl")
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    /** Back to the seed: state, sessions and OTPs. */
    @Synchronized
    fun reset() {
        // All state lives only in memory and starts from seed.json each time; no call ever writes
        // back to the file, so a new server or a reset() loses every change.
        db = JSONObject(seedFile.readText())
        sessions.clear()
        otps.clear()
    }

    @Synchronized
    fun lastOtp(mobile: String): String? = otps[mobile]

    /**
     * Nothing is texted here: the five-digit code is only kept in memory for takeOtp and lastOtp
     * and printed to the server log.
     */
    @Synchronized
    internal fun sendOtp(mobile: String): String = (10000..99999).random().toString().also {
        otps[mobile] = it
        log("SMS to $mobile: کد ورود شما $it")
    }

    @Synchronized
    internal fun takeOtp(mobile: String, code: String): Boolean = (otps[mobile] == code).also { if (it) otps.remove(mobile) }

    internal fun newSession(userId: Long): String = UUID.randomUUID().toString().also { sessions[it] = userId }

    /** Sets the app version the version check answers with. */
    @Synchronized
    fun setAppVersion(latestCode: Int, minimumCode: Int, latestName: String = "1.$latestCode") {
        db.getJSONObject("appVersion").put("latestVersionCode", latestCode)
            .put("minimumVersionCode", minimumCode).put("latestVersionName", latestName)
    }

    // ── Tables ──────────────────────────────────────────────────────────────────────────────

    fun table(name: String): JSONArray = db.optJSONArray(name) ?: JSONArray().also { db.put(name, it) }

    fun rows(name: String): List<JSONObject> = table(name).let { a -> List(a.length()) { a.getJSONObject(it) } }

    fun find(name: String, pred: (JSONObject) -> Boolean): JSONObject? = rows(name).firstOrNull(pred)

    fun byId(name: String, id: Long): JSONObject? = find(name) { it.optLong("id") == id }

    /** Appends [row] with the next free id. */
    fun insert(name: String, row: JSONObject): JSONObject =
        row.put("id", (rows(name).maxOfOrNull { it.optLong("id") } ?: 0) + 1).also { table(name).put(it) }

    fun removeWhere(name: String, pred: (JSONObject) -> Boolean) {
        db.put(name, JSONArray(rows(name).filterNot(pred)))
    }

    // ── Dispatch ────────────────────────────────────────────────────────────────────────────

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val segs = ex.requestURI.path.trim('/').split('/')
        var status = 200
        val env = JSONObject().put("isSuccess", true).put("message", "").put("code", 200).put("value", JSONObject.NULL)
        try {
            // The route with the fewest {name} segments wins, so api/x/{id} never takes api/x/list.
            val (route, params) = routes.filter { it.method == ex.requestMethod }
                .mapNotNull { r -> match(r.segments, segs)?.let { r to it } }.minByOrNull { it.second.size }
                ?: run { log("no route: ${ex.requestMethod} ${ex.requestURI}"); fail("مسیر یافت نشد", 404) }
            when (val out = route.handler(Req(this, ex, params))) {
                is Reply -> env.put("value", out.value ?: JSONObject.NULL).put("message", out.message)
                else -> env.put("value", out ?: JSONObject.NULL)
            }
        } catch (e: ApiError) {
            status = e.status
            env.put("isSuccess", false).put("message", e.message).put("code", e.code)
        } catch (e: Exception) {
            log("error on ${ex.requestMethod} ${ex.requestURI}: $e")
            status = 500
            env.put("isSuccess", false).put("message", "خطای سرور").put("code", 500)
        }
        val bytes = env.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun match(pattern: List<String>, segs: List<String>): Map<String, String>? {
        if (pattern.size != segs.size) return null
        val params = mutableMapOf<String, String>()
        for ((p, s) in pattern.zip(segs)) {
            if (p.startsWith("{") && p.endsWith("}")) params[p.substring(1, p.length - 1)] = s
            else if (p != s) return null
        }
        return params
    }

    companion object {
        fun log(line: String) = println("[server] $line")
    }
}

/** Runs the server alone: `[port]` (default 8080); the log shows the OTPs. */
fun main(args: Array<String>) {
    val server = ReplacementServer().start(args.firstOrNull()?.toInt() ?: 8080)
    server.rows("users").forEach { ReplacementServer.log("user ${it.optString("mobile")}: ${it.optString("name")}") }
}
