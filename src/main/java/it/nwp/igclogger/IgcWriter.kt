package it.nwp.igclogger

import java.io.File
import java.security.MessageDigest
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Writes a single IGC file for one flight: header, B-record lines and the
 * trailing SHA-256 security block. File name is
 * yyyy-mm-dd-MMM-LOG-FF.igc (FF = daily flight index 1–99).
 * SHA-256 is computed over the full IGC text before the final security block.
 * Coordinates in DDMMmmm[N|S] / DDDMMmmm[E|W] format.
 * Pressure altitude and GNSS altitude in meters, each as a 5-digit signed field.
 */
class IgcWriter(
    private val outDir: File,
    private val meta: IgcMeta,
    private val resolveFlightNumber: (year: Int, month: Int, day: Int) -> Int = { _, _, _ -> 1 }
) {
    // Set only inside writeHeader; reading it before the first writeFix throws
    // UninitializedPropertyAccessException.
    lateinit var file: File
        private set
    private var headerWritten = false
    // Makes finalize run at most once, so the G block is never appended twice.
    private var finalized = false
    private val utc = TimeZone.getTimeZone("UTC")

    // True once at least one fix has been written, since the header is only written together with
    // the first fix.
    val hasData: Boolean
        get() = headerWritten

    // Rounds the Baro.altitudeM result to whole meters, the unit the B record's pressure-altitude
    // field takes.
    fun pressureAltitude(pressureHpa: Float): Int =
        Baro.altitudeM(pressureHpa).roundToInt()

    private fun writeHeader(timeMs: Long) {
        val cal = utcCalendar(timeMs)
        val dd = cal.get(Calendar.DAY_OF_MONTH)
        val mm = cal.get(Calendar.MONTH) + 1
        val yy = cal.get(Calendar.YEAR) % 100
        // Pads then truncates to exactly three characters: manufacturer "ab" becomes "ABX" and
        // "abcd" becomes "ABC"; a logger id "7" becomes "700" and is not uppercased.
        val man = meta.manufacturer.padEnd(3, 'X').take(3).uppercase()
        val lid = meta.loggerId.padEnd(3, '0').take(3)
        val rawFlight = resolveFlightNumber(cal.get(Calendar.YEAR), mm, dd)
        // The two-digit flight field only fits 1–99, so a resolver result of 0 becomes 1 and 120
        // becomes 99.
        val flight = rawFlight.coerceIn(1, 99)

        val fname = String.format(
            Locale.ROOT, "%04d-%02d-%02d-%s-%s-%02d.igc",
            cal.get(Calendar.YEAR), mm, dd, man, lid, flight
        )
        file = File(outDir, fname)
        file.parentFile?.mkdirs()
        val sb = StringBuilder()
        fun ln(s: String) { sb.append(s).append("\r\n") }

        ln("A$man$lid")
        ln(String.format(Locale.ROOT, "HFDTEDATE:%02d%02d%02d,%02d", dd, mm, yy, flight))
        ln(String.format(Locale.ROOT, "HFFXA%03d", meta.gpsAccuracyMeters.coerceIn(0, 999)))
        ln("HFPLTPILOTINCHARGE:${meta.pilot}")
        ln("HFGTYGLIDERTYPE:${meta.gliderType}")
        ln("HFGIDGLIDERID:${meta.gliderId}")
        ln("HFDTM100GPSDATUM:WGS84")
        ln("HFRFWFIRMWAREVERSION:${meta.appVersion}")
        ln("HFRHWHARDWAREVERSION:Android")
        ln("HFFTYFRTYPE:digitalSwimmer,Minimal IGC Logger")
        ln("HFGPSRECEIVER:Android LocationManager")
        ln("HFPRSPRESSALTSENSOR:${meta.pressureSensorName}")
        if (meta.competitionId.isNotBlank()) ln("HFCIDCOMPETITIONID:${meta.competitionId}")
        if (meta.competitionClass.isNotBlank()) ln("HFCCLCOMPETITIONCLASS:${meta.competitionClass}")
        ln(String.format(Locale.ROOT, "L%sQNH %.2f hPa", man, meta.qnhHpa))
        // B-record extensions: FXA in bytes 36-38, SIU in bytes 39-40
        ln("I023638FXA3940SIU")

        // The header goes out in one append, and headerWritten flips only after it succeeds, so if
        // this throws, the next writeFix tries the header again.
        file.appendText(sb.toString())
        headerWritten = true
    }

    fun writeFix(
        timeMs: Long,
        lat: Double,
        lon: Double,
        gnssAlt: Int,
        baroAlt: Int?,
        accuracy: Int,
        satellites: Int
    ) {
        // The first fix's timestamp fixes the file's date and name; later fixes that cross UTC
        // midnight stay in the same file.
        if (!headerWritten) writeHeader(timeMs)

        val cal = utcCalendar(timeMs)
        val t = String.format(Locale.ROOT, "%02d%02d%02d",
            cal.get(Calendar.HOUR_OF_DAY),
            cal.get(Calendar.MINUTE),
            cal.get(Calendar.SECOND))
        val latStr = formatLat(lat)
        val lonStr = formatLon(lon)
        // Without a barometer reading the pressure-altitude field is written as 00000.
        val pAlt = baroAlt ?: 0
        val line = buildString {
            append("B").append(t).append(latStr).append(lonStr).append("A")
            append(signed5(pAlt))
            append(signed5(gnssAlt))
            append(String.format(Locale.ROOT, "%03d%02d",
                accuracy.coerceIn(0, 999), satellites.coerceIn(0, 99)))
        }
        file.appendText(line + "\r\n")
    }

    /**
     * Computes SHA-256 over the IGC content written so far and appends the
     * security block (LXNWPSHA256 / G line).
     */
    fun finalize() {
        if (!headerWritten || finalized) return
        finalized = true
        // Reads back everything appended so far, so the digest covers the header and all B records
        // but not the block appended below.
        val body = file.readText()
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(body.toByteArray(Charsets.UTF_8))
        // Each byte becomes two uppercase hex digits, giving 64 characters for the 32-byte digest.
        val hex = hash.joinToString("") { b -> String.format("%02X", b) }
        file.appendText("LXNWPSHA256\r\nG$hex\r\n")
    }

    private fun utcCalendar(timeMs: Long): Calendar {
        val cal = Calendar.getInstance(utc)
        cal.timeInMillis = timeMs
        return cal
    }

    /** DDMMmmm[N|S] — 2 degree digits, 5 fractional minute digits. */
    private fun formatLat(lat: Double): String {
        val hemi = if (lat >= 0) "N" else "S"
        val a = abs(lat)
        var deg = a.toInt()
        // Minutes are scaled by 1000 and rounded, so 45.5 gives deg 45 and min 30000, output
        // 4530000N.
        var min = ((a - deg) * 60.0 * 1000.0).roundToInt()  // 3 decimal places
        // Rounding can reach a full degree: 45.9999999 gives 59999.994, which rounds to 60000 and
        // is carried to 4600000N.
        if (min >= 60000) { min -= 60000; deg++ }
        return String.format(Locale.ROOT, "%02d%05d%s", deg, min, hemi)
    }

    private fun formatLon(lon: Double): String {
        val hemi = if (lon >= 0) "E" else "W"
        val a = abs(lon)
        var deg = a.toInt()
        // Uses the same scaling as formatLat with three degree digits, so -7.25 gives 00715000W.
        var min = ((a - deg) * 60.0 * 1000.0).roundToInt()
        if (min >= 60000) { min -= 60000; deg++ }
        return String.format(Locale.ROOT, "%03d%05d%s", deg, min, hemi)
    }

    /** ±5-digit signed integer per IGC spec. */
    private fun signed5(v: Int): String =
        if (v < 0) String.format(Locale.ROOT, "-%04d", abs(v).coerceAtMost(9999))
        else String.format(Locale.ROOT, "%05d", v.coerceAtMost(99999))
}
