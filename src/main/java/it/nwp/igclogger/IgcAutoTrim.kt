/*
 * Cuts an IGC flight log down to the stretch between a detected takeoff and landing, or to an
 * explicit time range, and re-signs the result. The text is split into header lines and parsed
 * B-record fixes. autoIdx derives per-step speed, climb and time gap, finds takeoff and landing,
 * then widens the range by pre/post margins. build writes the kept lines with CRLF and appends an
 * uppercase SHA-256 hex line. Times are seconds of day, and a negative difference is wrapped by
 * adding 86400 so that midnight crossings still work.
 */
package it.nwp.igclogger

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Trim di un file IGC: range auto → trimmed body (header invariato, solo righe B comprese fra
 * takeoff e landing con i margini pre/post, firma SHA-256 ricalcolata).
 */
object IgcAutoTrim {

    /**
     * Keeps the raw line so output B records are identical to the input; sod is seconds since
     * midnight, lat/lon are signed decimal degrees and alt is in metres.
     */
    private class Fix(val line: String, val sod: Int, val lat: Double, val lon: Double, val alt: Int)

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun trim(completeText: String, cfg: TrimConfig): String? {
        val (header, fx) = parseAll(completeText) ?: return null
        val r = autoIdx(fx, cfg) ?: return null
        return build(header, fx, r[0], r[1])
    }

    /** Rileva il volo: ritorna [startOffsetS, endOffsetS] su volo lordo, o null. */
    fun autoRange(completeText: String, cfg: TrimConfig): DoubleArray? {
        val (_, fx) = parseAll(completeText) ?: return null
        val r = autoIdx(fx, cfg) ?: return null
        // Offsets are measured from the first fix, so they stay positive even when the log crosses
        // midnight.
        return doubleArrayOf(secBetween(fx[0], fx[r[0]]), secBetween(fx[0], fx[r[1]]))
    }

    /** Range esplicito (secondi dall'inizio volo). */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun trimRange(completeText: String, startOff: Double, endOff: Double): String? {
        val (header, fx) = parseAll(completeText) ?: return null
        var s = 0
        // The 0.5 s tolerance absorbs rounding: with 1 s fixes and startOff 10, the fix at 9 s is
        // skipped (9 < 9.5) and s stops on the fix at 10 s; e is the last fix at or before endOff
        // + 0.5.
        while (s < fx.size - 1 && secBetween(fx[0], fx[s]) < startOff - 0.5) s++
        var e = fx.size - 1
        while (e > 0 && secBetween(fx[0], fx[e]) > endOff + 0.5) e--
        if (e <= s) return null
        return build(header, fx, s, e)
    }

    private fun parseAll(completeText: String): Pair<List<String>, List<Fix>>? {
        val raw = completeText.split("\n").map { it.trimEnd('\r') }
        // The header is every line before the first B record; non-B lines after it are not carried
        // into the output.
        val firstB = raw.indexOfFirst { isB(it) }
        if (firstB < 0) return null
        val header = raw.subList(0, firstB)
        val fx = ArrayList<Fix>()
        // B lines that fail to parse are silently skipped; fewer than 4 good fixes yields null.
        for (ln in raw) if (isB(ln)) parse(ln)?.let { fx += it }
        if (fx.size < 4) return null
        return header to fx
    }

    /** Ritorna indici [startIdx, endIdx] (margini pre/post inclusi), o null. */
    private fun autoIdx(fx: List<Fix>, cfg: TrimConfig): IntArray? {
        val n = fx.size
        val spd = DoubleArray(n); val climb = DoubleArray(n); val dt = DoubleArray(n)
        for (i in 1 until n) {
            var d = fx[i].sod - fx[i - 1].sod.toDouble(); if (d < 0) d += 86400.0
            dt[i] = d
            val dist = haversine(fx[i - 1].lat, fx[i - 1].lon, fx[i].lat, fx[i].lon)
            // Metres per second times 3.6 gives km/h; a zero time step (duplicate timestamp) gives
            // 0 speed and 0 climb instead of dividing by zero.
            spd[i] = if (d > 0) dist / d * 3.6 else 0.0
            climb[i] = if (d > 0) (fx[i].alt - fx[i - 1].alt) / d else 0.0
        }

        var takeoff = -1
        var i = 1
        while (i < n) {
            val moving = spd[i] >= cfg.takeoffKmh || climb[i] >= cfg.climbMs
            if (!moving) { i++; continue }
            val runStart = i - 1
            var j = i; var dur = 0.0
            // Takes a maximal run of consecutive moving steps and sums its duration; a run that is
            // too short or unconfirmed is skipped whole by jumping i to j.
            while (j < n && (spd[j] >= cfg.takeoffKmh || climb[j] >= cfg.climbMs)) { dur += dt[j]; j++ }
            if (dur >= cfg.takeoffHoldS && confirmed(fx, runStart, n, cfg)) { takeoff = runStart; break }
            i = j
        }
        if (takeoff < 0) return null

        // The tail window is at least 90 s and is used to find the lowest and highest altitude at
        // the end of the log.
        val groundWin = max(90.0, cfg.landHoldS.toDouble())
        var ground = fx[n - 1].alt; var mxTail = fx[n - 1].alt
        var t = n - 1
        while (t >= 0 && secBetween(fx[t], fx[n - 1]) <= groundWin) {
            if (fx[t].alt < ground) ground = fx[t].alt
            if (fx[t].alt > mxTail) mxTail = fx[t].alt
            t--
        }
        // A flat tail means the log ended on the ground, and landing is the fix after the last one
        // above ground + altBand. For example, with ground 300, altBand 10 and the last fix at 311
        // m at index 500, landing is 501. Otherwise the log is treated as ending in the air.
        val landing = if ((mxTail - ground) <= cfg.altBand + 6) {
            var last = takeoff
            for (idx in takeoff until n) if (fx[idx].alt > ground + cfg.altBand) last = idx
            min(last + 1, n - 1)
        } else n - 1

        var startIdx = takeoff
        // Steps back while the earlier fix is within preSeconds of takeoff; the loop at 101 widens
        // forward after landing with postSeconds in the same way.
        while (startIdx > 0 && secBetween(fx[startIdx - 1], fx[takeoff]) <= cfg.preSeconds) startIdx--
        var endIdx = landing
        while (endIdx < n - 1 && secBetween(fx[landing], fx[endIdx + 1]) <= cfg.postSeconds) endIdx++
        if (endIdx < startIdx) return null
        return intArrayOf(startIdx, endIdx)
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun build(header: List<String>, fx: List<Fix>, startIdx: Int, endIdx: Int): String {
        val sb = StringBuilder()
        for (h in header) sb.append(h).append("\r\n")
        for (idx in startIdx..endIdx) sb.append(fx[idx].line).append("\r\n")
        val body = sb.toString()
        // The hash covers exactly the header and B lines as emitted, CRLF included, encoded as
        // UTF-8; the appended signature lines are not hashed.
        val hex = MessageDigest.getInstance("SHA-256")
            .digest(body.toByteArray(Charsets.UTF_8)).joinToString("") { "%02X".format(it) }
        return body + "LXNWPSHA256\r\nG" + hex + "\r\n"
    }

    private fun confirmed(fx: List<Fix>, start: Int, n: Int, cfg: TrimConfig): Boolean {
        val a0 = fx[start]
        var k = start + 1
        // Takeoff counts only if some fix within 120 s moves at least distM horizontally or deltaZ
        // vertically from the run's first fix.
        while (k < n && secBetween(a0, fx[k]) <= CONFIRM_WINDOW_S) {
            val dist = haversine(a0.lat, a0.lon, fx[k].lat, fx[k].lon)
            val dAlt = abs(fx[k].alt - a0.alt)
            if (dist >= cfg.distM || dAlt >= cfg.deltaZ) return true
            k++
        }
        return false
    }

    private const val CONFIRM_WINDOW_S = 120.0

    private fun isB(s: String) = s.length >= 35 && s[0] == 'B'
    private fun parse(s: String): Fix? = try {
        // Decodes HHMMSS, then DDMMmmm latitude; for example "4530500" gives 45 + 30500/1000/60 =
        // 45.50833 degrees.
        val sod = s.substring(1, 3).toInt() * 3600 + s.substring(3, 5).toInt() * 60 + s.substring(5, 7).toInt()
        var lat = s.substring(7, 9).toInt() + s.substring(9, 14).toInt() / 1000.0 / 60.0
        if (s[14] == 'S') lat = -lat
        var lon = s.substring(15, 18).toInt() + s.substring(18, 23).toInt() / 1000.0 / 60.0
        if (s[23] == 'W') lon = -lon
        // Uses pressure altitude unless it is unreadable or zero, then falls back to GNSS
        // altitude, then to 0.
        val pAlt = s.substring(25, 30).toIntOrNull()
        val gAlt = s.substring(30, 35).toIntOrNull()
        Fix(s, sod, lat, lon, if (pAlt == null || pAlt == 0) gAlt ?: 0 else pAlt)
    } catch (e: Exception) { null }

    private fun secBetween(a: Fix, b: Fix): Double { var d = (b.sod - a.sod).toDouble(); if (d < 0) d += 86400.0; return d }

    private fun haversine(la1: Double, lo1: Double, la2: Double, lo2: Double): Double {
        // Uses mean Earth radius in metres, so the result is in metres.
        val R = 6371000.0
        val p1 = Math.toRadians(la1); val p2 = Math.toRadians(la2)
        val dp = Math.toRadians(la2 - la1); val dl = Math.toRadians(lo2 - lo1)
        val a = sin(dp / 2) * sin(dp / 2) + cos(p1) * cos(p2) * sin(dl / 2) * sin(dl / 2)
        return 2 * R * atan2(kotlin.math.sqrt(a), kotlin.math.sqrt(1 - a))
    }
}
