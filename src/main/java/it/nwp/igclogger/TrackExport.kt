/*
 * Reads a flight track given as IGC, GPX or KML text into a list of Point values, then writes it
 * back out as GPX, KML or IGC, or trims a GPX/KML track to a time window. The input format is
 * sniffed from the text. Every path runs parse, then Point list, then writer, and alt() picks each
 * point's exported altitude from the exportAlt preference. The date formats and regexes are
 * object-level values reused by every call, and the public entry points turn any exception into a
 * null result.
 */
package it.nwp.igclogger

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
 * Conversione tutto-in-uno delle tracce (IGC/GPX/KML) nei formati esportabili
 * (GPX / KML / IGC).
 *
 * La quota esportata segue igc_prefs → exportAlt: "gps" (default) o "baro".
 * La sorgente è in sola lettura: questo file non la modifica mai.
 */
object TrackExport {

    /**
     * Genera una copia della traccia sorgente nel formato richiesto
     * (igc/gpx/kml). Ritorna il file temporaneo, oppure null se la lettura o
     * la conversione falliscono.
     */
    fun export(ctx: Context, src: File, kind: String): File? {
        return try {
            // The base name drops only the last extension, so "flight.igc" becomes "flight". A
            // read failure is caught below and gives null.
            exportText(ctx, src.readText(), src.name.substringBeforeLast('.'), kind)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Come [export] ma sul contenuto GPX/KML/IGC già in memoria, con
     * [base] usato come nome file (senza estensione). Ritorna il file in
     * cache/shared, null se il contenuto non è interpretabile o la scrittura fallisce.
     */
    fun exportText(ctx: Context, text: String, base: String, kind: String): File? {
        return try {
            val pts = when {
                // trimStart lets whitespace before the XML prolog still count as XML. XML with a
                // trkpt element is parsed as GPX, any other XML as KML, and everything else as
                // IGC.
                text.trimStart().startsWith("<") ->
                    if (Regex("<trkpt\\b", RegexOption.IGNORE_CASE).containsMatchIn(text)) parseGpx(text)
                    else parseKml(text)
                else -> parseIgc(text)
            }
            // If no point survives parsing, nothing is written and the caller gets null.
            if (pts.isEmpty()) return null
            val useBaro = ctx.getSharedPreferences("igc_prefs", Context.MODE_PRIVATE)
                .getString("exportAlt", "gps") == "baro"
            // A blank base becomes "traccia", and any extension still left is removed, so "a.b"
            // becomes "a".
            val safe = (base.ifBlank { "traccia" }).substringBeforeLast('.')
            // Any kind other than "kml" or "igc" produces GPX content, while the file name below
            // still uses kind as given.
            val out = when (kind) {
                "kml" -> toKml(pts, safe, useBaro)
                "igc" -> toIgc(pts, useBaro)
                else -> toGpx(pts, safe, useBaro)   // gpx
            }
            // An existing directory is reused, and a later export with the same name and kind
            // overwrites the earlier file.
            val dir = File(ctx.cacheDir, "shared").apply { mkdirs() }
            File(dir, "$safe.$kind").apply { writeText(out) }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Ritaglia una traccia GPX o KML a una finestra dei secondi, preservando
     * il formato della sorgente. Ritorna il contenuto ritagliato; null se
     * restano meno di due punti o il contenuto non è interpretabile.
     * Nessuna modifica alla sorgente.
     *
     * [startOff]/[endOff] sono secondi dall'inizio traccia; si calcola la
     * finestra sull'epoca del primo punto e si tengono i punti nella finestra
     * (con mezzo secondo di tolleranza per lato).
     */
    fun trimSame(ctx: Context, text: String, startOff: Double, endOff: Double, name: String): String? {
        return try {
            // IGC is not detected here: any text without a trkpt element goes to the KML parser.
            val isGpx = Regex("<trkpt\\b", RegexOption.IGNORE_CASE).containsMatchIn(text)
            val pts = if (isGpx) parseGpx(text) else parseKml(text)
            if (pts.size < 2) return null
            // Offsets are measured from the first point's time. With startOff=10 and endOff=20, a
            // point 9.6 s in is kept (9.6 ≥ 9.5), and one 20.6 s in is dropped (20.6 > 20.5).
            // Points with no time all get offset 0 when the first one is also 0.
            val t0 = pts.first().millis
            val sel = pts.filter {
                val off = (it.millis - t0) / 1000.0
                off >= startOff - 0.5 && off <= endOff + 0.5
            }
            if (sel.size < 2) return null
            val useBaro = ctx.getSharedPreferences("igc_prefs", Context.MODE_PRIVATE)
                .getString("exportAlt", "gps") == "baro"
            val safe = (name.ifBlank { "traccia" }).substringBeforeLast('.')
            // The output is written in the same format as the source, not according to a kind.
            if (isGpx) toGpx(sel, safe, useBaro) else toKml(sel, safe, useBaro)
        } catch (e: Exception) {
            null
        }
    }

    /** Punto normalizzato: ms epoch, lat, lon, quota barometrica, quota GPS (m). */
    data class Point(val millis: Long, val lat: Double, val lon: Double, val baro: Int, val gps: Int)

    /**
     * A baro value of 0 counts as missing and falls back to GPS. GPX and KML sources store baro as
     * 0, so they always export their single elevation.
     */
    private fun alt(p: Point, useBaro: Boolean): Int =
        if (useBaro && p.baro != 0) p.baro else p.gps

    // ── IGC → punti ──────────────────────────────────────────────────────────
    private fun parseIgc(text: String): List<Point> {
        val out = ArrayList<Point>()
        // d stays null until the first HFDTE line. B records read before it get time 0, because
        // igcMillis has no date.
        var d: String? = null            // DDMMYY
        var prevSod = -1L
        var dayOffset = 0L
        for (raw in text.split('\n')) {
            val s = raw.trim()
            // Only the digits of the line are kept, so "HFDTEDATE:ddmmyy,01" leaves the six date
            // digits first.
            if (d == null && s.startsWith("HFDTE")) {
                val digits = s.filter { it.isDigit() }
                if (digits.length >= 6) d = digits.substring(0, 6)
            }
            // B records use fixed columns, so lines shorter than 35 characters are ignored. A
            // non-numeric field makes toInt throw, and the catch below skips that line.
            if (s.length >= 35 && s[0] == 'B') {
                try {
                    val hh = s.substring(1, 3).toInt()
                    val mi = s.substring(3, 5).toInt()
                    val se = s.substring(5, 7).toInt()
                    val sod = hh * 3600L + mi * 60L + se
                    // From 23:59:58 (sod 86398) to 00:00:02 (sod 2), sod drops, so dayOffset
                    // becomes 86400 and the point gets 86402 seconds. Time stays monotonic as long
                    // as each record is later than the one before.
                    if (prevSod >= 0 && sod < prevSod) dayOffset += 86400 // attraversa la mezzanotte
                    prevSod = sod

                    val latDeg = s.substring(7, 9).toInt()
                    // Minutes are stored ×1000 as MMmmm: "45123" gives 45.123 min, which is
                    // 0.75205°.
                    val latMin = s.substring(9, 14).toInt() / 1000.0
                    var lat = latDeg + latMin / 60.0
                    if (s[14] == 'S') lat = -lat

                    val lonDeg = s.substring(15, 18).toInt()
                    val lonMin = s.substring(18, 23).toInt() / 1000.0
                    var lon = lonDeg + lonMin / 60.0
                    if (s[23] == 'W') lon = -lon

                    // Column 24, the fix validity flag, is skipped. Altitude fields that do not
                    // parse become 0 instead of dropping the point.
                    val baro = s.substring(25, 30).toIntOrNull() ?: 0
                    val gps = s.substring(30, 35).toIntOrNull() ?: 0

                    out.add(Point(igcMillis(d, sod + dayOffset), lat, lon, baro, gps))
                } catch (_: Exception) { /* riga non valida: saltata */ }
            }
        }
        return out
    }

    /**
     * Returns UTC midnight of the DDMMYY date plus the given seconds. Two-digit years are taken as
     * 2000+yy, and a bad date gives 0.
     */
    private fun igcMillis(d: String?, secondsOfDay: Long): Long {
        if (d == null) return 0L
        return try {
            val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            // clear() zeroes every field, including milliseconds, so the current instant does not
            // leak into the result.
            c.clear()
            val yy = d.substring(4, 6).toInt() + 2000
            c.set(yy, d.substring(2, 4).toInt() - 1, d.substring(0, 2).toInt(), 0, 0, 0)
            c.timeInMillis + secondsOfDay * 1000L
        } catch (_: Exception) { 0L }
    }

    // ── GPX → punti ──────────────────────────────────────────────────────────
    private val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    /**
     * Group 1 holds the trkpt attributes and group 2 its body, matched lazily up to the first
     * closing tag.
     */
    private val trkptRe = Regex("<trkpt\\b([^>]*)>([\\s\\S]*?)</trkpt>", RegexOption.IGNORE_CASE)
    private val latRe = Regex("\\blat=\"([-\\d.]+)\"", RegexOption.IGNORE_CASE)
    private val lonRe = Regex("\\blon=\"([-\\d.]+)\"", RegexOption.IGNORE_CASE)
    private val eleRe = Regex("<ele>\\s*([-\\d.]+)\\s*</ele>", RegexOption.IGNORE_CASE)
    private val timeRe = Regex("<time>\\s*([^<]+?)\\s*</time>", RegexOption.IGNORE_CASE)

    private fun parseGpx(text: String): List<Point> {
        val out = ArrayList<Point>()
        for (m in trkptRe.findAll(text)) {
            val attrs = m.groupValues[1]
            val body = m.groupValues[2]
            // A point missing lat or lon is skipped. A missing or unparsable ele becomes 0, and a
            // missing or non-ISO-8601 time becomes 0.
            val lat = latRe.find(attrs)?.groupValues?.get(1)?.toDoubleOrNull() ?: continue
            val lon = lonRe.find(attrs)?.groupValues?.get(1)?.toDoubleOrNull() ?: continue
            // Elevation is rounded to whole metres, so 412.6 becomes 413.
            val ele = eleRe.find(body)?.groupValues?.get(1)?.toDoubleOrNull()?.let { Math.round(it).toInt() } ?: 0
            val millis = timeRe.find(body)?.groupValues?.get(1)?.let { ts ->
                try { Instant.parse(ts.trim()).toEpochMilli() } catch (_: Exception) { 0L }
            } ?: 0L
            out.add(Point(millis, lat, lon, 0, ele))
        }
        return out
    }

    // ── KML → punti (gx:Track oppure LineString) ─────────────────────────────
    private val gxCoordRe = Regex("<gx:coord>\\s*([^<]+?)\\s*</gx:coord>", RegexOption.IGNORE_CASE)
    private val whenRe = Regex("<when>\\s*([^<]+?)\\s*</when>", RegexOption.IGNORE_CASE)
    private val coordsRe = Regex("<coordinates>\\s*([\\s\\S]*?)\\s*</coordinates>", RegexOption.IGNORE_CASE)

    private fun parseKml(text: String): List<Point> {
        val out = ArrayList<Point>()
        // gx:Track: coord separati + when paralleli
        val coords = gxCoordRe.findAll(text).map { it.groupValues[1] }.toList()
        val whens = whenRe.findAll(text).map { it.groupValues[1] }.toList()
        // gx:Track data takes precedence, and LineString coordinates are read only when no
        // gx:coord exists.
        if (coords.isNotEmpty()) {
            for (i in coords.indices) {
                // gx:coord holds space-separated "lon lat alt", unlike the comma-separated
                // LineString tuples below.
                val p = coords[i].trim().split(Regex("\\s+"))
                if (p.size < 2) continue
                val lon = p[0].toDoubleOrNull() ?: continue
                val lat = p[1].toDoubleOrNull() ?: continue
                val ele = p.getOrNull(2)?.toDoubleOrNull()?.let { Math.round(it).toInt() } ?: 0
                val millis = whens.getOrNull(i)?.let { ts -> try { Instant.parse(ts.trim()).toEpochMilli() } catch (_: Exception) { 0L } } ?: 0L
                out.add(Point(millis, lat, lon, 0, ele))
            }
            return out
        }
        // LineString: "lon,lat,alt" separati da spazi/newline
        for (m in coordsRe.findAll(text)) {
            for (tok in m.groupValues[1].trim().split(Regex("\\s+"))) {
                val p = tok.split(",")
                if (p.size < 2) continue
                val lon = p[0].toDoubleOrNull() ?: continue
                val lat = p[1].toDoubleOrNull() ?: continue
                val ele = p.getOrNull(2)?.toDoubleOrNull()?.let { Math.round(it).toInt() } ?: 0
                out.add(Point(0L, lat, lon, 0, ele)) // LineString senza tempi
            }
        }
        return out
    }

    // ── punti → IGC ──────────────────────────────────────────────────────────
    private val ddmmyyFmt = SimpleDateFormat("ddMMyy", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val hhmmssFmt = SimpleDateFormat("HHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    private fun toIgc(pts: List<Point>, useBaro: Boolean): String {
        val sb = StringBuilder()
        sb.append("AXXXMinimalIGCLogger\r\n")
        // The date header comes from the first point with a positive time and is omitted when no
        // point has one. Lines end in CRLF.
        pts.firstOrNull { it.millis > 0 }?.let { sb.append("HFDTEDATE:").append(ddmmyyFmt.format(Date(it.millis))).append(",01\r\n") }
        for (p in pts) {
            // B records hold only the UTC time of day, and points without a time are written as
            // 000000.
            val t = if (p.millis > 0) hhmmssFmt.format(Date(p.millis)) else "000000"
            val a = alt5(alt(p, useBaro))
            // The fix is marked valid ('A'), and the same selected altitude fills both the
            // pressure and the GPS fields.
            sb.append('B').append(t).append(latIgc(p.lat)).append(lonIgc(p.lon))
                .append('A').append(a).append(a).append("\r\n")
        }
        return sb.toString()
    }

    private fun latIgc(v: Double): String {
        val h = if (v < 0) 'S' else 'N'
        val a = abs(v); val deg = a.toInt()
        // For 45.5: deg 45 and (0.5)·60000 = 30000 give "4530000N". If rounding reaches 60000,
        // coerceIn clamps it to 59999 instead of carrying into the degrees.
        val min = Math.round((a - deg) * 60000.0).toInt().coerceIn(0, 59999)
        return String.format(Locale.US, "%02d%05d%c", deg, min, h)
    }
    private fun lonIgc(v: Double): String {
        val h = if (v < 0) 'W' else 'E'
        val a = abs(v); val deg = a.toInt()
        val min = Math.round((a - deg) * 60000.0).toInt().coerceIn(0, 59999)
        return String.format(Locale.US, "%03d%05d%c", deg, min, h)
    }
    /**
     * Altitudes are clamped to 0..99999 and zero-padded, so −20 is written as 00000.
     */
    private fun alt5(a: Int): String = String.format(Locale.US, "%05d", a.coerceIn(0, 99999))

    // ── punti → GPX / KML ────────────────────────────────────────────────────
    private fun toGpx(pts: List<Point>, name: String, useBaro: Boolean): String {
        val sb = StringBuilder()
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        sb.append("<gpx version=\"1.1\" creator=\"MinimalIGCLogger\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
        sb.append("  <trk><name>").append(xml(name)).append("</name><trkseg>\n")
        for (p in pts) {
            sb.append("    <trkpt lat=\"").append(fmt(p.lat)).append("\" lon=\"").append(fmt(p.lon)).append("\">")
            sb.append("<ele>").append(alt(p, useBaro)).append("</ele>")
            // A point with time 0 gets no time element, and the GPX stays valid without it.
            if (p.millis > 0) sb.append("<time>").append(iso.format(Date(p.millis))).append("</time>")
            sb.append("</trkpt>\n")
        }
        sb.append("  </trkseg></trk>\n</gpx>\n")
        return sb.toString()
    }

    private fun toKml(pts: List<Point>, name: String, useBaro: Boolean): String {
        val sb = StringBuilder()
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        sb.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n")
        sb.append("  <Document><name>").append(xml(name)).append("</name>\n")
        sb.append("    <Placemark><name>").append(xml(name)).append("</name>\n")
        sb.append("      <gx:Track><altitudeMode>absolute</altitudeMode>\n")
        // when elements are written only if every point has a time, because gx:Track pairs them
        // with coords by position. Otherwise only coords are written.
        val hasTime = pts.all { it.millis > 0 }
        if (hasTime) for (p in pts) sb.append("        <when>").append(iso.format(Date(p.millis))).append("</when>\n")
        for (p in pts) {
            // KML order is lon, lat, alt, the reverse of the GPX attributes.
            sb.append("        <gx:coord>").append(fmt(p.lon)).append(" ").append(fmt(p.lat)).append(" ").append(alt(p, useBaro)).append("</gx:coord>\n")
        }
        sb.append("      </gx:Track>\n    </Placemark>\n  </Document>\n</kml>\n")
        return sb.toString()
    }

    /**
     * Locale.US forces a '.' decimal separator, and six decimals keep roughly decimetre precision.
     */
    private fun fmt(v: Double): String = String.format(Locale.US, "%.6f", v)
    /**
     * & is replaced first so the &lt; and &gt; just added are not escaped again.
     */
    private fun xml(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
