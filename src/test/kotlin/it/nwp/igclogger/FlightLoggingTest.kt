/*
 * Drives whole recording sessions through the dashboard with Host: device setup, Start, simulated
 * barometer and GPS fixes, then Stop and confirm, and checks the IGC file saved under the tracks
 * folder. The flight helper repeats that sequence for tests that need several flights, and every
 * fix time is derived from t0, so file names and B-record times are predictable. Checks cover
 * header and B-record fields, the SHA-256 G record, numbering of flights within one day, the share
 * and open buttons, frozen and absent GPS warnings, the raw barometer CSV, and refusal to start
 * without GPS or permission. Host.device runs before Host.main in each test, so permissions and
 * first-run preferences are in place when the activity is built.
 */
package it.nwp.igclogger

import android.content.Intent
import it.nwp.igclogger.Host.app
import it.nwp.igclogger.Host.fix
import it.nwp.igclogger.Host.gps
import it.nwp.igclogger.Host.idle
import it.nwp.igclogger.Host.prefs
import it.nwp.igclogger.Host.shown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class FlightLoggingTest : AppTest() {
    // 2026-07-15 10:00:00 UTC
    private val t0 = 1784109600000L


    /**
     * Only direct entries of the tracks folder, sorted by name; the !! throws if that folder can't
     * be listed.
     */
    private fun tracks() = Storage.tracksDir(app).listFiles()!!.map { it.name }.sorted()

    /** One flight of [n] fixes moving north-east and climbing; returns the dashboard. */
    private fun flight(a: MainActivity, n: Int = 5, hpa: Float = 900f): List<android.location.Location> {
        val svc = Host.startLogging(a)
        assertEquals("STOP", shown(a, R.id.btnToggle).text)
        // Feeds a reading only when a pressure sensor is registered, which Host.device does by
        // default.
        Host.sensors.getDefaultSensor(android.hardware.Sensor.TYPE_PRESSURE)?.let { Host.pressure(it, hpa) }
        // Fix k sits at 46 + 0.001k, 8 + 0.001k, climbs 10 m a fix and comes one second after the
        // last; for n = 5 the last is at 1040 m, 4 s after t0.
        val fixes = (0 until n).map { fix(46.0 + it * 0.001, 8.0 + it * 0.001, 1000.0 + 10 * it, t0 + 1000L * it) }
        fixes.forEach { gps(it) }
        Host.stopLogging(a, svc)
        return fixes
    }

    @Test
    fun aFlightIsLoggedSavedAndOffered() {
        // The !! holds because device() registers a barometer unless told not to.
        val baro = Host.device()!!
        prefs.edit().putString("pilot", "Ann Pilot").putString("gliderType", "Alpha 7").apply()
        val a = Host.main()
        Host.startLogging(a).also { svc ->
            Host.pressure(baro, 900f)
            (0 until 5).forEach { gps(fix(46.0 + it * 0.001, 8.0 + it * 0.001, 1000.0 + 10 * it, t0 + 1000L * it)) }
            // baro comes from 900 hPa and GPS from the last fix, 1000 + 10 × 4 = 1040 m.
            assertEquals("Fixes: 5 · baro 989 m · GPS 1040 m", a.findViewById<android.widget.TextView>(R.id.tvStatus2).text.toString())
            Host.stopLogging(a, svc)
        }
        // The first flight of the day gets 01.
        val name = "2026-07-15-XDS-001-01.igc"
        assertEquals(listOf(name), tracks())
        val text = File(Storage.tracksDir(app), name).readText()
        assertTrue(text.contains("HFPLTPILOTINCHARGE:Ann Pilot\r\n"))
        assertTrue(text.contains("HFGTYGLIDERTYPE:Alpha 7\r\n"))
        val b = text.lines().filter { it.startsWith("B") }
        // The expected pressure altitude uses the app's own conversion, zero-padded to five
        // digits.
        val pAlt = String.format("%05d", Math.round(Baro.altitudeM(900.0)))
        // 46.0° is 46°00.000' and 8.0° is 008°00.000'; after A come the pressure altitude, the GPS
        // altitude 01000, then 004 and 09, matching the fix's accuracy of 4 and its 9 satellites.
        assertEquals("B1000004600000N00800000EA${pAlt}0100000409", b[0])
        // Fix 4: time 100004, 46.004° = 46°00.240', GPS altitude 01040.
        assertEquals("B1000044600240N00800240EA${pAlt}0104000409", b[4])
        assertEquals(5, b.size)
        // The G record must be the uppercase hex SHA-256 of everything before the LXNWPSHA256
        // line.
        val body = text.substringBefore("LXNWPSHA256\r\n")
        val sha = MessageDigest.getInstance("SHA-256").digest(body.toByteArray()).joinToString("") { "%02X".format(it) }
        assertTrue(text.endsWith("LXNWPSHA256\r\nG$sha\r\n"))
        // the dashboard says where it went and offers share and open
        assertEquals("Last flight: $name", a.findViewById<android.widget.TextView>(R.id.tvStatus2).text.toString())
        assertTrue(Host.visible(shown(a, R.id.btnShare)) && Host.visible(shown(a, R.id.btnOpenLast)))
        shown(a, R.id.btnOpenLast).performClick()
        val open = shadowOf(a).nextStartedActivity
        assertEquals(MapUniActivity::class.java.name, open.component!!.className)
        assertEquals(File(Storage.tracksDir(app), name).absolutePath, open.getStringExtra("path"))
        shown(a, R.id.btnShare).performClick()
        // The share button starts a chooser; the send intent itself travels in EXTRA_INTENT.
        val share = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val shared = share.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        assertEquals("content://${app.packageName}.fileprovider/shared/$name", shared.toString())
        // The shared URI must resolve through the file provider to the same bytes as the saved
        // file.
        assertEquals(text, app.contentResolver.openInputStream(shared)!!.reader().readText())

        // the second flight of the day is number 02
        flight(a)
        assertEquals(listOf(name, "2026-07-15-XDS-001-02.igc"), tracks())
        // a flight that can't be saved into tracks/ keeps its recorded file
        val ext = app.getExternalFilesDir(null)!!
        // Moves earlier flights to saved/ and puts a plain file where the tracks folder was, so
        // the next flight can't be saved there.
        File(ext, "tracks").renameTo(File(ext, "saved")); File(ext, "tracks").writeText("")
        flight(a)
        // The recorded file stays at the top of the external files folder, still numbered 01
        // because the earlier flights now sit outside tracks/.
        assertEquals(5, File(ext, "2026-07-15-XDS-001-01.igc").readLines().count { it.startsWith("B") })
    }

    @Test
    fun aLoggerIdWithADashDoesNotOverwriteTheFirstFlight() {
        Host.device()
        prefs.edit().putString("loggerId", "P-1").apply()
        val a = Host.main()
        // Two flights at different pressures; if the second overwrote the first, both files would
        // carry the 950 hPa altitude.
        flight(a, hpa = 900f); flight(a, hpa = 950f)
        val names = listOf("2026-07-15-XDS-P-1-01.igc", "2026-07-15-XDS-P-1-02.igc")
        assertEquals(names, tracks())
        // Characters 25 to 29 of a B record are the pressure altitude, right after the A validity
        // flag.
        val pAlt = names.map { n -> File(Storage.tracksDir(app), n).readLines().first { it.startsWith("B") }.substring(25, 30) }
        assertEquals(listOf(900.0, 950.0).map { String.format("%05d", Math.round(Baro.altitudeM(it))) }, pAlt)
    }

    @Test
    fun aFrozenOrSilentGpsIsWarnedAbout() {
        Host.device()
        val a = Host.main()
        val svc = Host.startLogging(a)
        val warn = a.findViewById<android.widget.TextView>(R.id.tvGpsWarn)
        // Seven fixes at the same position, one a second, must raise the frozen warning.
        repeat(7) { gps(fix(46.0, 8.0, 1000.0, t0 + 1000L * it)) }
        assertTrue(Host.visible(warn)); assertEquals(app.getString(R.string.gps_frozen), warn.text.toString())
        // One moved fix clears the warning.
        gps(fix(46.001, 8.0, 1000.0, t0 + 8000L))
        assertFalse(Host.visible(warn))
        // 6.5 s of main-looper time with no fix switches the warning to absent.
        idle(6500)
        assertEquals(app.getString(R.string.gps_absent), warn.text.toString()); assertTrue(Host.visible(warn))
        Host.stopLogging(a, svc)
        // a frozen fix is not logged twice
        assertEquals(2, File(Storage.tracksDir(app), "2026-07-15-XDS-001-01.igc").readLines().count { it.startsWith("B") })
    }

    @Test
    fun autoTrimNeedsProAndTheRawBarometerLogIsKept() {
        Host.device()
        prefs.edit().putBoolean("trimEnabled", true).putBoolean("raw_baro_log", true).apply()
        flight(Host.main())
        // trimEnabled is set, yet only the raw CSV and the IGC appear, with no trimmed copy.
        assertEquals(listOf("2026-07-15-XDS-001-01-rawbaro.csv", "2026-07-15-XDS-001-01.igc"), tracks())
        val csv = File(Storage.tracksDir(app), "2026-07-15-XDS-001-01-rawbaro.csv").readLines()
        // Barometer rows start with B, and at least one ends with the 900 hPa fed by flight.
        assertTrue(csv.any { it.startsWith("B,") && it.endsWith(",900.0") })
        assertEquals(5, csv.count { it.startsWith("G,") })
    }

    @Test
    fun withGpsOffOrPermissionRefusedNoServiceStarts() {
        Host.device()
        val a = Host.main()
        // With the GPS provider off, Start must show the sensor dialog and start no service.
        shadowOf(a.getSystemService(android.location.LocationManager::class.java)).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false)
        shown(a, R.id.btnToggle).performClick(); idle()
        assertEquals(app.getString(R.string.sensor_gps_off), Host.dialog().findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        assertNull(shadowOf(app).nextStartedService)

        shadowOf(a.getSystemService(android.location.LocationManager::class.java)).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        shown(a, R.id.btnToggle).performClick(); idle()
        // the system's permission dialog answers "deny"
        val req = shadowOf(a).lastRequestedPermission
        // Answers the runtime permission request as a refusal for every permission asked.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
            IntArray(req.requestedPermissions.size) { android.content.pm.PackageManager.PERMISSION_DENIED })
        idle()
        assertEquals(app.getString(R.string.toast_perm), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
    }
}
