// Stand-in for the flight-log web service that Gm, GmSend and LiveTracker talk to (Gm.BASE), which
// can't be reached here: a small HTTP server on 127.0.0.1 doing the real work of the paths the app
// calls, in memory. The app reaches it through its own live_base_override / live_token_override
// settings. Start: see README.
package it.nwp.igclogger.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class FlightLogServer(port: Int = 0, private val maxPointsPerBatch: Int = 500) {
    class Account(val token: String, val handle: String, val crafts: List<String>)
    class Site(val name: String, val lat: Double, val lon: Double, val kind: String)
    class Flight(val id: Int, val owner: String, val fileName: String, val track: String, val fields: Map<String, String>, val sha: String)
    class Live(val id: String, val owner: String, val key: String, val start: JSONObject) {
        val points = java.util.TreeMap<Long, JSONObject>()
        var ended = false
    }
    /** One request as received: method, path, Authorization header, and for points the batch size. */
    class Hit(val method: String, val path: String, val auth: String?, val batch: Int)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    val accounts = CopyOnWriteArrayList<Account>()
    val sites = CopyOnWriteArrayList<Site>()
    val crafts = CopyOnWriteArrayList<Pair<String, String>>()
    val flights = CopyOnWriteArrayList<Flight>()
    val lives = CopyOnWriteArrayList<Live>()
    val hits = CopyOnWriteArrayList<Hit>()
    private val liveIds = java.util.concurrent.atomic.AtomicInteger()

    init {
        server.createContext("/") { ex -> try { route(ex) } catch (e: Exception) { send(ex, 500, JSONObject().put("error", "server").put("message", e.toString())) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun account(ex: HttpExchange): Account? {
        val h = ex.requestHeaders.getFirst("Authorization") ?: return null
        return accounts.firstOrNull { "Bearer ${it.token}" == h.trim() }
    }

    private fun query(ex: HttpExchange): Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun send(ex: HttpExchange, code: Int, body: JSONObject) {
        val b = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    private fun error(ex: HttpExchange, code: Int, error: String, message: String, extra: JSONObject.() -> Unit = {}) =
        send(ex, code, JSONObject().put("error", error).put("message", message).apply(extra))

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes()
        val live = Regex("^/api/live/([^/]+)/(points|end)$").find(path)
        val batch = if (live?.groupValues?.get(2) == "points") runCatching { JSONObject(String(body)).getJSONArray("points").length() }.getOrDefault(-1) else -1
        hits.add(Hit(ex.requestMethod, path, ex.requestHeaders.getFirst("Authorization"), batch))
        val acc = account(ex) ?: return error(ex, 401, "unauthorized", "Invalid or missing token")
        when {
            ex.requestMethod == "GET" && path == "/api/me" -> send(ex, 200, JSONObject().put("handle", acc.handle))
            ex.requestMethod == "GET" && path == "/api/sites" -> {
                val kind = query(ex)["kind"] ?: "takeoff"
                send(ex, 200, JSONObject().put("sites", JSONArray(sites.filter { it.kind == kind }.map { site(it, null) })))
            }
            ex.requestMethod == "GET" && path == "/api/sites/nearest" -> {
                val q = query(ex)
                val lat = q["lat"]?.toDoubleOrNull(); val lon = q["lon"]?.toDoubleOrNull()
                if (lat == null || lon == null) return error(ex, 400, "bad_request", "lat and lon are required")
                val near = sites.filter { it.kind == (q["kind"] ?: "takeoff") }
                    .map { it to distanceM(lat, lon, it.lat, it.lon) }.sortedBy { it.second }.take(10)
                send(ex, 200, JSONObject().put("sites", JSONArray(near.map { site(it.first, it.second) })))
            }
            ex.requestMethod == "GET" && path == "/api/crafts" -> send(ex, 200, JSONObject()
                .put("all", JSONArray(crafts.map { JSONObject().put("value", it.first).put("label", it.second) }))
                .put("mine", JSONArray(acc.crafts)))
            ex.requestMethod == "POST" && path == "/api/flights" -> upload(ex, acc, body)
            ex.requestMethod == "POST" && path == "/api/live/start" -> liveStart(ex, acc, body)
            ex.requestMethod == "POST" && live != null -> {
                val s = lives.firstOrNull { it.id == live.groupValues[1] && it.owner == acc.handle }
                    ?: return error(ex, 404, "not_found", "No such live session")
                if (live.groupValues[2] == "end") {
                    s.ended = true
                    return send(ex, 200, JSONObject().put("id", s.id).put("ended", true).put("points", s.points.size))
                }
                if (s.ended) return error(ex, 409, "ended", "The live session has ended")
                val pts = JSONObject(String(body)).getJSONArray("points")
                if (pts.length() > maxPointsPerBatch) return error(ex, 413, "too_large", "At most $maxPointsPerBatch points a batch")
                val bad = (0 until pts.length()).map { pts.getJSONObject(it) }.filter {
                    !it.has("t") || it.optDouble("lat", 999.0) !in -90.0..90.0 || it.optDouble("lon", 999.0) !in -180.0..180.0 }
                if (bad.isNotEmpty()) return error(ex, 422, "invalid_points", "${bad.size} invalid points")
                for (i in 0 until pts.length()) pts.getJSONObject(i).let { s.points[it.getLong("t")] = it }
                send(ex, 200, JSONObject().put("stored", s.points.size).put("lastT", s.points.lastKey()))
            }
            else -> error(ex, 404, "not_found", "No route for ${ex.requestMethod} $path")
        }
    }

    private fun site(s: Site, d: Double?) = JSONObject().put("name", s.name).put("lat", s.lat).put("lon", s.lon)
        .apply { if (d != null) put("distanceM", Math.round(d).toInt()) }

    private fun liveStart(ex: HttpExchange, acc: Account, body: ByteArray) {
        val key = ex.requestHeaders.getFirst("Idempotency-Key") ?: return error(ex, 400, "bad_request", "Idempotency-Key is required")
        val existing = lives.firstOrNull { it.owner == acc.handle && it.key == key }
        val s = existing ?: Live("L" + liveIds.incrementAndGet(), acc.handle, key, JSONObject(String(body).ifBlank { "{}" })).also { lives.add(it) }
        send(ex, if (existing != null) 200 else 201, JSONObject().put("id", s.id).put("publicUrl", "$base/live/${s.id}")
            .put("pointsUrl", "/api/live/${s.id}/points").put("endUrl", "/api/live/${s.id}/end").put("startedAt", System.currentTimeMillis() / 1000))
    }

    /** multipart/form-data: text fields and the `track` file. */
    private fun upload(ex: HttpExchange, acc: Account, body: ByteArray) {
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val boundary = type.substringAfter("boundary=", "").trim()
        if (!type.startsWith("multipart/form-data") || boundary.isEmpty()) return error(ex, 415, "unsupported", "multipart/form-data expected")
        val fields = HashMap<String, String>(); var track: String? = null; var fileName = ""
        for (part in String(body, Charsets.ISO_8859_1).split("--$boundary")) {
            val head = part.substringBefore("\r\n\r\n", ""); if (head.isEmpty()) continue
            val value = String(part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            if (name == "track") { track = value; fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: "" }
            else fields[name] = value
        }
        val igc = track
        if (igc == null || !fileName.endsWith(".igc", true) || igc.lineSequence().none { it.startsWith("B") && it.trimEnd().length >= 35 })
            return error(ex, 415, "unsupported", "An IGC track is required")
        if (fields["takeoffSite"].isNullOrBlank())
            return error(ex, 422, "invalid", "Some fields are not valid") { put("fields", JSONObject().put("takeoffSite", "The takeoff site is required")) }
        val sha = MessageDigest.getInstance("SHA-256").digest(igc.toByteArray()).joinToString("") { "%02x".format(it) }
        val dup = flights.firstOrNull { it.owner == acc.handle && it.sha == sha }
        if (dup != null && fields["force"] != "true")
            return error(ex, 409, "duplicate", "This track was already sent") { put("existing", JSONObject().put("id", dup.id).put("url", url(dup))) }
        val f = Flight(flights.size + 1, acc.handle, fileName, igc, fields, sha).also { flights.add(it) }
        send(ex, 201, JSONObject().put("id", f.id).put("url", url(f)))
    }

    private fun url(f: Flight) = "$base/flights/${f.id}"

    private fun distanceM(la1: Double, lo1: Double, la2: Double, lo2: Double): Double {
        val r = Math.PI / 180; val dLa = (la2 - la1) * r; val dLo = (lo2 - lo1) * r
        val a = sin(dLa / 2) * sin(dLa / 2) + cos(la1 * r) * cos(la2 * r) * sin(dLo / 2) * sin(dLo / 2)
        return 2 * 6371000.0 * asin(min(1.0, sqrt(a)))
    }

    companion object {
        /** Runs on the port given (default 8080) with one account (token "demo-token") and a few sites and crafts. */
        @JvmStatic fun main(args: Array<String>) {
            val s = FlightLogServer(args.getOrElse(0) { "8080" }.toInt())
            s.accounts.add(Account(args.getOrElse(1) { "demo-token" }, "demo", listOf("paraglider")))
            s.sites.addAll(listOf(Site("Monte Cucco", 43.3614, 12.7467, "takeoff"), Site("Bassano", 45.7969, 11.7306, "takeoff"),
                Site("Feltre", 46.0153, 11.9031, "takeoff"), Site("Bassano LZ", 45.7824, 11.7284, "landing")))
            s.crafts.addAll(listOf("paraglider" to "Paraglider", "hangglider" to "Hang glider", "sailplane" to "Sailplane"))
            println("flight-log server on ${s.base}: set the app's debug base to it and the token to ${s.accounts[0].token}")
        }
    }
}
