/*
 * Streams position points to a live-tracking session in the background. Callers call start once,
 * feed points through addPoint from any thread, and finish with stop. Every Gm call runs on one
 * private HandlerThread. Points wait in a time-keyed map that has its own lock. A repeating flush
 * task opens the session when needed, sends the oldest batch, and adjusts its delay and batch size
 * from the status code. A 403 on open, or a 409 or 403 on points, sets hardStop, which halts both
 * flushing and queuing.
 */
package it.nwp.igclogger

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.HandlerThread
import java.util.TreeMap
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

class LiveTracker(private val ctx: Context) {

    private val thread = HandlerThread("live-tracker").also { it.start() }
    private val handler = Handler(thread.looper)

    private var craft: String? = null
    private var site: String? = null
    private var startLat: Double? = null
    private var startLon: Double? = null
    private var visibility = "public"
    private var onUrl: ((String) -> Unit)? = null

    // Path REST ricavati dalla risposta di liveStart. Fallback a /api/live/<id>/...
    @Volatile private var pointsPath: String? = null
    @Volatile private var endPath: String? = null

    @Volatile var publicUrl: String? = null
        private set
    @Volatile private var id: String? = null
    /**
     * Created once per tracker, so every open retry, including a reopen after a 404, sends the
     * same key.
     */
    private val idemKey = UUID.randomUUID().toString()

    private var lastLat = Double.NaN
    private var lastLon = Double.NaN
    private var distTot = 0.0

    /**
     * Keyed by t, so a point with a repeated t replaces the earlier one and iteration runs oldest
     * first.
     */
    private val queue = TreeMap<Long, JSONObject>()   // t -> point
    private val queueMax = 20_000
    private var batchMax = 200
    private var backoffMs = FLUSH_MS
    @Volatile private var hardStop = false
    private var openTried = 0

    private val flushRunnable = object : Runnable {
        override fun run() {
            drainOnce()
            // Reposts itself with whatever delay drainOnce just set.
            if (!hardStop) handler.postDelayed(this, backoffMs)
        }
    }

    fun start(craft: String?, site: String?, lat: Double?, lon: Double?, visibility: String, onUrl: (String) -> Unit) {
        this.craft = craft; this.site = site; this.startLat = lat; this.startLon = lon
        this.visibility = visibility; this.onUrl = onUrl
        handler.post { openSession() }
        // Posted after openSession on the same looper, so the first flush never runs before the
        // first open attempt.
        handler.postDelayed(flushRunnable, FLUSH_MS)
    }

    /** Accoda un punto (chiave t) e aggiorna la distanza percorsa. */
    fun addPoint(t: Long, lat: Double, lon: Double, altB: Int?, altG: Int?, gs: Int?, hdg: Int?) {
        if (hardStop) return
        // The first point adds no distance because lastLat is still NaN.
        if (!lastLat.isNaN()) {
            val r = FloatArray(1)
            Location.distanceBetween(lastLat, lastLon, lat, lon, r)
            distTot += r[0]
        }
        lastLat = lat; lastLon = lon
        val p = JSONObject().put("t", t).put("lat", lat).put("lon", lon)
        if (altB != null) p.put("altB", altB)
        if (altG != null) p.put("altG", altG)
        if (gs != null) p.put("gs", gs)
        if (hdg != null) p.put("hdg", hdg)
        p.put("distM", Math.round(distTot).toInt())
        synchronized(queue) {
            queue[t] = p
            // Past 20,000 entries the oldest points are dropped, but their distance stays in
            // distTot.
            while (queue.size > queueMax) queue.remove(queue.firstKey())
        }
    }

    /** Id sessione assegnato dal server, o null se la sessione non è ancora nata. */
    fun sessionId(): String? = id

    fun stop() {
        // The drain loop below stops as soon as a pass fails to shrink the queue, for example
        // after a 413 or 429.
        handler.removeCallbacks(flushRunnable)
        handler.post {
            // svuota la coda (best-effort, max 120 tentativi)
            var guard = 0
            while (!hardStop && id != null && !queueEmpty() && guard < 120) {
                val before = queueSize(); drainOnce()
                if (queueSize() >= before) break
                guard++
            }
            // chiudi
            id?.let { sid ->
                try {
                    Gm.liveEnd(ctx, endPath ?: "/api/live/$sid/end", System.currentTimeMillis() / 1000)
                } catch (_: Exception) {}
            }
            thread.quitSafely()
        }
    }

    private fun openSession() {
        if (id != null || hardStop) return
        // An exception becomes code 0 and is counted as an ordinary failed attempt.
        val r = try {
            Gm.liveStart(ctx, craft, site, startLat, startLon, visibility, idemKey)
        } catch (e: Exception) { Gm.Res(0, null) }
        val s = if (r.ok) Gm.parseLive(r) else null
        if (s != null) {
            id = s.id; publicUrl = s.publicUrl
            backoffMs = FLUSH_MS; openTried = 0
            pointsPath = s.pointsUrl ?: "/api/live/${s.id}/points"
            endPath = s.endUrl ?: "/api/live/${s.id}/end"
            val u = s.publicUrl
            // The callback is delivered on the main thread.
            if (!u.isNullOrBlank()) onUrl?.let { cb -> Handler(ctx.mainLooper).post { cb(u) } }
        } else {
            if (r.code == 403) { hardStop = true } else { openTried++ }
        }
    }

    private fun drainOnce() {
        if (hardStop) return
        if (id == null) {
            openSession()
            // Doubles from at least FLUSH_MS up to 60 s: 10 s, 20 s, 40 s, 60 s.
            if (id == null) { backoffMs = min(60_000L, max(FLUSH_MS, backoffMs * 2)); return }
        }
        val sid = id ?: return
        // pesca i più vecchi
        val batch = JSONArray()
        val ts = mutableListOf<Long>()
        synchronized(queue) {
            for ((t, p) in queue) {
                batch.put(p); ts.add(t)
                if (ts.size >= batchMax) break
            }
        }
        if (ts.isEmpty()) { backoffMs = FLUSH_MS; return }

        // An exception becomes code 0, which falls to the else branch and doubles the delay up to
        // 120 s.
        val r = try { Gm.livePoints(ctx, pointsPath ?: "/api/live/$sid/points", batch) } catch (e: Exception) { Gm.Res(0, null) }
        when {
            r.ok -> {
                // Everything up to lastT is removed. For example, a batch of t=100..299 with
                // lastT=250 keeps 251..299 for the next send.
                val lastT = r.body?.optLong("lastT", ts.last()) ?: ts.last()
                synchronized(queue) { queue.headMap(lastT, true).clear() }
                backoffMs = FLUSH_MS; batchMax = 200
            }
            // Halves the batch without changing the delay: 200, 100, 50, down to 1. The next
            // success restores 200.
            r.code == 413 -> batchMax = max(1, batchMax / 2)
            r.code == 422 || (r.code == 400 && r.body != null) -> {
                // rejected ma ricevuto: consuma per non ciclare sul batch marcio
                synchronized(queue) { ts.forEach { queue.remove(it) } }
                backoffMs = FLUSH_MS
            }
            // With no body, the same batch is resent after FLUSH_MS.
            r.code == 400 -> backoffMs = FLUSH_MS
            // The next drain reopens the session and resends the points still queued.
            r.code == 404 -> { id = null; publicUrl = null }
            r.code == 409 || r.code == 403 -> hardStop = true
            // Waits Retry-After seconds, but never less than 5 s.
            r.code == 429 -> backoffMs = max(r.retryAfterSec * 1000L, 5_000L)
            else -> backoffMs = min(120_000L, max(FLUSH_MS, backoffMs * 2))
        }
    }

    /**
     * These helpers take the lock because addPoint writes from other threads.
     */
    private fun queueEmpty(): Boolean = synchronized(queue) { queue.isEmpty() }
    private fun queueSize(): Int = synchronized(queue) { queue.size }

    companion object { private const val FLUSH_MS = 10_000L }
}
