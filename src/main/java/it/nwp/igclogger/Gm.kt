package it.nwp.igclogger

import android.content.Context
import org.json.JSONObject
import java.io.DataOutputStream
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * Minimal client for the server API, using HttpURLConnection only.
 *
 * Auth model: the account holds a personal Bearer token, stored in plain
 * SharedPreferences.
 *
 * All calls are blocking and must run off the main thread.
 */
object Gm {

    /** Default host; can be overridden via the live_base_override preference. */
    const val BASE = "https://www.flightlog.example"
    private const val P = "igc_prefs"

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE)

    fun base(ctx: Context): String {
        val o = prefs(ctx).getString("live_base_override", "")?.trim()?.trimEnd('/') ?: ""
        return if (o.isNotBlank()) o else BASE
    }

    fun token(ctx: Context): String {
        val p = prefs(ctx)
        // When both a base override and an override token are set, the override
        // token is used instead of gmToken.
        val baseOv = p.getString("live_base_override", "")?.trim()
        val tokOv = p.getString("live_token_override", "")?.trim()
        if (baseOv?.isNotBlank() == true && tokOv?.isNotBlank() == true) return tokOv
        return p.getString("gmToken", "")?.trim() ?: ""
    }

    fun setToken(ctx: Context, t: String) {
        prefs(ctx).edit().putString("gmToken", t.trim()).apply()
    }

    fun handle(ctx: Context): String =
        prefs(ctx).getString("gmHandle", "") ?: ""

    fun setHandle(ctx: Context, h: String) {
        prefs(ctx).edit().putString("gmHandle", h).apply()
    }

    fun linked(ctx: Context): Boolean = token(ctx).isNotBlank()

    /** GET /api/me. */
    fun me(ctx: Context): Res = get(ctx, "/api/me")

    /**
     * GET [baseUrl]+/api/me with the given [token] instead of the saved base
     * and token.
     */
    fun verifyAt(baseUrl: String, token: String): Res {
        return try {
            val c = (URL("${baseUrl.trimEnd('/')}/api/me").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"; connectTimeout = 15_000; readTimeout = 20_000
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
            }
            read(c)
        } catch (e: Exception) {
            Res(0, null)
        }
    }

    class Site(val name: String, val lat: Double?, val lon: Double?, val distanceM: Int? = null)

    /** GET /api/sites?kind=... */
    fun sites(ctx: Context, kind: String = "takeoff"): List<Site> =
        parseSites(get(ctx, "/api/sites?kind=$kind"))

    /** GET /api/sites/nearest */
    fun nearest(ctx: Context, lat: Double, lon: Double, kind: String = "takeoff"): List<Site> =
        parseSites(get(ctx, "/api/sites/nearest?lat=%.6f&lon=%.6f&kind=%s".format(Locale.US, lat, lon, kind)))

    class Crafts(val all: List<Pair<String, String>>, val mine: List<String>)

    /** GET /api/crafts */
    fun crafts(ctx: Context): Crafts? {
        val r = get(ctx, "/api/crafts")
        val b = r.body ?: return null
        val all = mutableListOf<Pair<String, String>>()
        b.optJSONArray("all")?.let { a ->
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i) ?: continue
                all.add(o.optString("value") to o.optString("label"))
            }
        }
        val mine = mutableListOf<String>()
        b.optJSONArray("mine")?.let { a -> for (i in 0 until a.length()) mine.add(a.optString(i)) }
        return Crafts(all, mine)
    }

    /**
     * POST /api/flights as multipart: the `track` file plus metadata fields.
     * Returns the raw response.
     */
    fun upload(ctx: Context, igc: String, fileName: String, fields: Map<String, String>): Res {
        return try {
            val boundary = "----MinimalIGC" + System.currentTimeMillis()
            val c = (URL("${base(ctx)}/api/flights").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; doOutput = true
                connectTimeout = 20_000; readTimeout = 60_000
                setRequestProperty("Authorization", "Bearer ${token(ctx)}")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            }
            DataOutputStream(c.outputStream).use { out ->
                fields.forEach { (k, v) ->
                    out.writeBytes("--$boundary\r\n")
                    out.write("Content-Disposition: form-data; name=\"$k\"\r\n\r\n".toByteArray())
                    out.write(v.toByteArray())
                    out.writeBytes("\r\n")
                }
                out.writeBytes("--$boundary\r\n")
                out.write("Content-Disposition: form-data; name=\"track\"; filename=\"$fileName\"\r\n".toByteArray())
                out.writeBytes("Content-Type: application/octet-stream\r\n\r\n")
                out.write(igc.toByteArray())
                out.writeBytes("\r\n--$boundary--\r\n")
            }
            read(c)
        } catch (e: Exception) {
            Res(0, null)
        }
    }

    /** [x] formatted in Locale.US and parsed as a BigDecimal. */
    fun coord6(x: Double): BigDecimal = BigDecimal(String.format(Locale.US, "%.6f", x))

    // --- Live tracking ----------------------------------------------------

    class LiveSession(
        val id: String,
        val publicUrl: String,
        val pointsUrl: String?,
        val endUrl: String?,
        val startedAt: Long,
    )

    /** POST /api/live/start with an Idempotency-Key header. */
    fun liveStart(
        ctx: Context,
        craft: String?,
        site: String?,
        lat: Double?,
        lon: Double?,
        visibility: String,
        idemKey: String
    ): Res {
        val body = JSONObject()
        craft?.takeIf { it.isNotBlank() }?.let { body.put("craft", it) }
        site?.takeIf { it.isNotBlank() }?.let { body.put("site", it) }
        if (lat != null && lon != null) { body.put("lat", lat); body.put("lon", lon) }
        body.put("visibility", visibility)
        return postJson(ctx, "/api/live/start", body, mapOf("Idempotency-Key" to idemKey))
    }

    /**
     * Parse a /api/live/start response body into a [LiveSession]. Returns null
     * when there is no body or the session id is missing.
     */
    fun parseLive(r: Res): LiveSession? {
        val b = r.body ?: return null
        val id = b.optString("id")
        if (id.isBlank()) return null
        return LiveSession(
            id = id,
            publicUrl = b.optString("publicUrl"),
            pointsUrl = b.optString("pointsUrl").takeIf { it.isNotBlank() },
            endUrl = b.optString("endUrl").takeIf { it.isNotBlank() },
            startedAt = b.optLong("startedAt", 0L),
        )
    }

    /**
     * Diagnostic: build (but do not execute) the curl command equivalent to a
     * live-points POST of the given batch.
     */
    fun debugCurl(ctx: Context, path: String, points: org.json.JSONArray): String {
        val url = if (path.startsWith("http")) path else "${base(ctx)}$path"
        val body = JSONObject().put("points", points).toString()
            .replace("'", "'\\''") // the --data argument is single-quoted for the shell
        return "curl -i -X POST \"$url\" " +
            "-H \"Authorization: Bearer ${token(ctx)}\" " +
            "-H \"Accept: application/json\" " +
            "-H \"Content-Type: application/json\" " +
            "-H \"Connection: close\" " +
            "--data '$body'"
    }

    /** POST a pre-built points batch to the server-supplied [path] (pointsUrl). */
    fun livePoints(ctx: Context, path: String, points: org.json.JSONArray): Res {
        val body = JSONObject().put("points", points)
        return postJson(ctx, path, body, emptyMap())
    }

    /** POST to the server-supplied endUrl. Body optional; pass endedAt ms if known. */
    fun liveEnd(ctx: Context, path: String, endedAt: Long?): Res {
        val body = JSONObject()
        endedAt?.let { body.put("endedAt", it) }
        return postJson(ctx, path, body, emptyMap())
    }

    /**
     * JSON POST helper. [path] may be a server-supplied relative path (pointsUrl /
     * endUrl) or an absolute URL — absolute is used as-is. The Authorization
     * header is only sent when the URL has the same scheme, host and port as [base].
     */
    private fun postJson(
        ctx: Context,
        path: String,
        body: JSONObject,
        headers: Map<String, String>
    ): Res {
        return try {
            val url = if (path.startsWith("http")) path else "${base(ctx)}$path"
            // Serialise once and send with a fixed length.
            val payload = body.toString().toByteArray(Charsets.UTF_8)
            val target = URL(url)
            val sendToken = sameOrigin(ctx, target)
            val c = (target.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; doOutput = true
                connectTimeout = 15_000; readTimeout = 20_000
                setFixedLengthStreamingMode(payload.size) // no chunked framing
                if (sendToken) setRequestProperty("Authorization", "Bearer ${token(ctx)}")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json")
                headers.forEach { (k, v) -> setRequestProperty(k, v) }
            }
            c.outputStream.use { it.write(payload) }
            read(c)
        } catch (e: Exception) {
            Res(0, null)
        }
    }

    private fun sameOrigin(ctx: Context, target: URL): Boolean {
        val b = try { URL(base(ctx)) } catch (e: Exception) { return false }
        val tPort = if (target.port == -1) target.defaultPort else target.port
        val bPort = if (b.port == -1) b.defaultPort else b.port
        return target.protocol.equals(b.protocol, ignoreCase = true) &&
            target.host.equals(b.host, ignoreCase = true) &&
            tPort == bPort
    }

    private fun get(ctx: Context, path: String): Res {
        return try {
            val c = (URL("${base(ctx)}$path").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"; connectTimeout = 15_000; readTimeout = 20_000
                setRequestProperty("Authorization", "Bearer ${token(ctx)}")
                setRequestProperty("Accept", "application/json")
            }
            read(c)
        } catch (e: Exception) {
            Res(0, null)
        }
    }

    private fun read(c: HttpURLConnection): Res {
        val code = try { c.responseCode } catch (e: Exception) { 0 }
        val text = try {
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            stream?.bufferedReader()?.use { it.readText() } ?: ""
        } catch (e: Exception) { "" }
        // Read Retry-After before disconnecting.
        val retryAfterSec = try { c.getHeaderField("Retry-After")?.trim()?.toIntOrNull() ?: 0 } catch (e: Exception) { 0 }
        try { c.disconnect() } catch (e: Exception) {}
        val body = try { if (text.isNotBlank()) JSONObject(text) else null } catch (e: Exception) { null }
        return Res(code, body, retryAfterSec, text)
    }

    /** Carries the raw body text alongside the parsed JSON. [text] is null when
     *  the HTTP call itself threw (code 0). */
    class Res(
        val code: Int,
        val body: JSONObject?,
        val retryAfterSec: Int = 0,
        val text: String? = null,
    ) {
        val ok: Boolean get() = code in 200..299
        val error: String get() = body?.optString("error") ?: ""
        val message: String get() = body?.optString("message") ?: ""
    }

    private fun parseSites(r: Res): List<Site> {
        val arr = r.body?.optJSONArray("sites") ?: return emptyList()
        val out = mutableListOf<Site>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val name = o.optString("name")
            if (name.isNotBlank()) out.add(
                Site(
                    name,
                    if (o.isNull("lat")) null else o.optDouble("lat"),
                    if (o.isNull("lon")) null else o.optDouble("lon"),
                    if (o.isNull("distanceM")) null else o.optInt("distanceM")
                )
            )
        }
        return out
    }

    /** IGC B-record → (lat, lon) of the first fix. */
    fun firstFix(igc: String): Pair<Double, Double>? {
        for (ln in igc.lineSequence()) {
            if (ln.length < 35 || ln[0] != 'B') continue
            return try {
                var lat = ln.substring(7, 9).toInt() +
                        ln.substring(9, 14).toInt() / 1000.0 / 60.0
                if (ln[14] == 'S') lat = -lat
                var lon = ln.substring(15, 18).toInt() +
                        ln.substring(18, 23).toInt() / 1000.0 / 60.0
                if (ln[23] == 'W') lon = -lon
                lat to lon
            } catch (e: Exception) { null }
        }
        return null
    }
}
