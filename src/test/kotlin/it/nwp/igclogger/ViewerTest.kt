/*
 * Tests for MapUniActivity and the mapuni.html page it hosts. viewer() writes a file into the
 * tracks directory and opens the activity on it. bridgeValues() snapshots the real Bridge getters
 * and adds fixed answers for the setters, and Chromium.run loads the page against those values
 * while recording every bridge call. run.calls(name) returns the recorded calls, with the
 * arguments starting at index 1. Tests assert on the page's result and on those calls, then replay
 * the page's arguments on the real Bridge to check files, prefs and started intents.
 */
package it.nwp.igclogger

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import it.nwp.igclogger.Host.app
import it.nwp.igclogger.Host.idle
import it.nwp.igclogger.Host.menu
import it.nwp.igclogger.Host.menuClick
import it.nwp.igclogger.Host.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ViewerTest : AppTest() {
    /** A three-minute flight, one fix a second, climbing to 1500 m at 2 minutes then sinking. */
    private val igc: String = buildString {
        append("AXDS001\r\nHFDTEDATE:150726,01\r\nHFPLTPILOTINCHARGE:Ann Pilot\r\nHFGTYGLIDERTYPE:Alpha 7\r\n")
        for (s in 0..180) {
            // The altitude climbs 300 m over 120 s (1200 to 1500 m), then sinks 2 m/s, reaching
            // 1380 m at s = 180.
            val alt = if (s <= 120) 1200 + s * 300 / 120 else 1500 - (s - 120) * 2
            // Each second moves 0.0001° north and 0.0002° east.
            val lat = 46.0 + s * 0.0001; val lon = 8.0 + s * 0.0002
            // The B record holds time 10:MM:SS, the latitude in degrees and thousandths of a
            // minute (fraction × 60000, e.g. 46.0 → "4600000N"), the longitude likewise, validity
            // A, pressure altitude alt − 20 and GPS altitude alt.
            append(String.format(Locale.ROOT, "B10%02d%02d%02d%05dN%03d%05dEA%05d%05d00409\r\n", s / 60, s % 60,
                lat.toInt(), Math.round((lat - lat.toInt()) * 60000), lon.toInt(), Math.round((lon - lon.toInt()) * 60000), alt - 20, alt))
        }
        append("LXNWPSHA256\r\nG0\r\n")
    }

    private fun viewer(text: String, name: String, path: Boolean = true): MapUniActivity {
        // Without a "path" extra, the activity gets only the file URI and name.
        val f = File(Storage.tracksDir(app), name).apply { writeText(text) }
        val i = Intent(app, MapUniActivity::class.java).putExtra("uri", Uri.fromFile(f).toString()).putExtra("name", name)
        if (path) i.putExtra("path", f.absolutePath)
        return Robolectric.buildActivity(MapUniActivity::class.java, i).setup().get().also { idle() }
    }

    /** The real Bridge's getters, as the page sees them. */
    private fun bridgeValues(v: MapUniActivity, extra: Map<String, Any?> = emptyMap()): Map<String, Any?> {
        // A new Bridge is created on the activity, so the getters read the current prefs.
        val b = v.Bridge()
        // The getters are evaluated now; setters answer null, checkUnlock false and saveTrim true,
        // and any extra entries replace these by key.
        return mapOf("getIgc" to b.getIgc(), "uiI18n" to b.uiI18n(), "proI18n" to b.proI18n(), "isDark" to b.isDark(),
            "trackMode" to b.trackMode(), "mapLayer" to b.mapLayer(), "showLabels" to b.showLabels(), "markerKind" to b.markerKind(),
            "hudFields" to b.hudFields(), "hudFont" to b.hudFont(), "chartHidden" to b.chartHidden(), "trailDistanceM" to b.trailDistanceM(),
            "viewerScale" to b.viewerScale(), "trackNote" to b.trackNote(), "autoTrim" to b.autoTrim(), "isPro" to b.isPro(),
            "deviceCode" to b.deviceCode(), "checkUnlock" to false, "recRes" to b.recRes(), "saveTrim" to true,
            "setHudFields" to null, "setHudFont" to null, "setTrackMode" to null, "setViewerScale" to null, "setShowLabels" to null,
            "setMapLayer" to null, "setChartHidden" to null, "keepAwake" to null, "share" to null, "shareFrame" to null,
            "startRec" to null, "recDone" to null, "stopRec" to null) + extra
    }

    /**
     * The script collects the #stats table into an object mapping labels to values; it is embedded
     * inside function wrappers below.
     */
    private val statsScenario = """
        var st = {}; document.querySelectorAll('#stats tr').forEach(function (r) { st[r.cells[0].textContent] = r.cells[1].textContent; });
        return st;"""

    @Test
    fun theViewerShowsAnIgcFlightItsMenuAndThePageDrawsStatsReplayAndTrim() {
        val v = viewer(igc, "flight.igc")
        assertEquals("flight.igc", v.findViewById<TextView>(R.id.tvTitle).text)
        assertEquals(listOf("Share file", "Export GPX", "Export KML", "Trim manually", "Send to server", "Interface size", "Delete"), menu(v))

        val run = Chromium.run("mapuni.html", bridgeValues(v), """
            var r = { stats: (function () { $statsScenario })() };
            function hud() { return document.getElementById('hud_alt').textContent + ' ' + document.getElementById('hud_dist').textContent; }
            r.hud0 = hud();
            var sl = document.getElementById('slider'); sl.value = 120; sl.dispatchEvent(new Event('input')); r.hud120 = hud();
            trimEnter(); r.trimProposed = [document.getElementById('trimStart').value, document.getElementById('trimEnd').value];
            document.getElementById('trimStart').value = 30; document.getElementById('trimEnd').value = 150;
            document.getElementById('trimStart').dispatchEvent(new Event('input'));
            document.getElementById('trimSave').click();
            r.trimHidden = document.getElementById('trim').classList.contains('hidden');
            sl.value = 0; sl.dispatchEvent(new Event('input'));
            document.getElementById('btnPlay').click();
            return new Promise(function (ok) { var w = setInterval(function () {
              if (hud() === r.hud0) return;
              clearInterval(w); r.hudPlayed = hud(); document.getElementById('btnPlay').click(); ok(r); }, 100); });""")
        // The page returns an "error" key when the script fails, and its text becomes the
        // assertion message.
        val r = run.result
        assertFalse(r.optString("error"), r.has("error"))
        val st = r.getJSONObject("stats")
        // 181 fixes one second apart span 180 s.
        assertEquals("0:03:00", st.getString("Duration"))
        assertEquals("1500 m", st.getString("Max altitude"))
        assertEquals("Ann Pilot", st.getString("Pilot"))
        assertEquals("15/07/2026", st.getString("Date"))
        // At slider 0 the first fix shows 1200 m and no distance yet.
        assertEquals("1200 m 0.00 km", r.getString("hud0"))
        // Slider 120 is the top of the climb.
        assertTrue(r.getString("hud120"), r.getString("hud120").startsWith("1500 m"))
        // Play asks to keep the screen awake, and pressing it again releases it.
        assertEquals(listOf(true, false), run.calls("keepAwake").map { it.getBoolean(1) })
        val save = run.calls("saveTrim").single()
        assertEquals(30.0, save.getDouble(1), 0.0); assertEquals(150.0, save.getDouble(2), 0.0)
        assertTrue(r.getBoolean("trimHidden"))

        // the page's choice, through the real bridge: <base>_trimmed.igc with the fixes in range and a valid G line
        assertTrue(v.Bridge().saveTrim(save.getDouble(1), save.getDouble(2))); idle()
        val out = File(Storage.tracksDir(app), "flight_trimmed.igc").readText()
        val b = out.lines().filter { it.startsWith("B") }
        // Seconds 30 to 150 inclusive give 121 fixes.
        assertEquals(121, b.size)
        // 30 s and 150 s after 10:00:00 read as 100030 and 100230.
        assertEquals("B100030", b.first().take(7)); assertEquals("B100230", b.last().take(7))
        val body = out.substringBefore("LXNWPSHA256")
        // The digest covers everything before the L line and is written as uppercase hex after G.
        val sha = java.security.MessageDigest.getInstance("SHA-256").digest(body.toByteArray()).joinToString("") { "%02X".format(it) }
        assertTrue(out.trimEnd().endsWith("G$sha"))
    }

    @Test
    fun gpxAndKmlOfTheFlightShowTheSameStats() {
        for (kind in listOf("gpx", "kml")) {
            val text = TrackExport.exportText(app, igc, "flight", kind)!!.readText()
            val v = viewer(text, "flight.$kind", path = false)
            // A non-IGC file offers Export IGC and the other format instead of trim, send and
            // delete.
            assertEquals(listOf("Share file", "Export IGC", if (kind == "gpx") "Export KML" else "Export GPX", "Interface size"), menu(v))
            val st = Chromium.run("mapuni.html", bridgeValues(v), statsScenario).result
            assertEquals(kind, "0:03:00", st.getString("Duration"))
            assertEquals(kind, "1500 m", st.getString("Max altitude"))
            // and back to IGC: the same fixes
            val back = TrackExport.exportText(app, text, "flight", "igc")!!.readLines().filter { it.startsWith("B") }
            // The first 24 characters are B, time, latitude and longitude, and characters 30 to 34
            // are the GPS altitude; pressure altitude and the tail are skipped because they are
            // not carried through GPX or KML.
            assertEquals(igc.lines().filter { it.startsWith("B") }.map { it.take(24) + it.substring(30, 35) },
                back.map { it.take(24) + it.substring(30, 35) })
        }
    }

    @Test
    fun aFileWithNoFixesShowsNoValuesAndSaysThereIsNoTrack() {
        // A header line and no B records.
        val v = viewer("HFPLTPILOTINCHARGE:Ann Pilot\r\nno fixes here\r\n", "empty.igc")
        val r = Chromium.run("mapuni.html", bridgeValues(v), """
            var texts = [], fill = CanvasRenderingContext2D.prototype.fillText;
            CanvasRenderingContext2D.prototype.fillText = function (t) { texts.push(t); return fill.apply(this, arguments); };
            draw();
            return { stats: (function () { $statsScenario })(), texts: texts };""").result
        val na = app.getString(R.string.alt_na)
        val st = r.getJSONObject("stats")
        // Each numeric stat shows alt_na, while header fields such as the pilot still show.
        for (k in listOf("Duration", "Max altitude", "Max gain", "Max climb", "Track length", "Average speed")) assertEquals(k, na, st.getString(k))
        assertEquals("Ann Pilot", st.getString("Pilot"))
        // The only text drawn is files_empty.
        assertEquals(listOf(app.getString(R.string.files_empty)), r.getJSONArray("texts").let { a -> (0 until a.length()).map { a.getString(it) } })
    }

    @Test
    fun trimNamingSniffingAndBridgeClamps() {
        val v = viewer(igc, "flight_autotrimmed.igc")
        val b = v.Bridge()
        // The _autotrimmed suffix is replaced, and a second save with the same range gets "(2)"
        // instead of overwriting.
        assertTrue(b.saveTrim(10.0, 20.0)); assertTrue(b.saveTrim(10.0, 20.0)); idle()
        val dir = Storage.tracksDir(app)
        assertTrue(File(dir, "flight_trimmed.igc").exists()); assertTrue(File(dir, "flight_trimmed(2).igc").exists())
        // Seconds 10 to 20 inclusive give 11 fixes.
        assertEquals(11, File(dir, "flight_trimmed.igc").readLines().count { it.startsWith("B") })
        // An empty range saves nothing.
        assertFalse(b.saveTrim(20.0, 20.0))
        // a GPX named .igc is imported as .gpx
        val gpx = TrackExport.exportText(app, igc, "x", "gpx")!!
        // GPX content in a file named .igc, opened with ACTION_VIEW, is imported under the
        // extension its content implies.
        val ext = Robolectric.buildActivity(MapUniActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.fromFile(File(app.cacheDir, "odd.igc").apply { writeText(gpx.readText()) }), app, MapUniActivity::class.java)).setup().get()
        menu(ext); menuClick("Import into tracks")
        assertTrue(File(dir, "odd.gpx").exists())
        // what the page sets is kept in range
        b.setHudFont(200); assertEquals(160, b.hudFont())
        // 32 lies outside the accepted bits and comes back as 0b01111.
        b.setHudFields(0b100000); assertEquals(0b01111, b.hudFields())
        // 10 is raised to the minimum of 60.
        b.setViewerScale(10); assertEquals(60, b.viewerScale())
        // 7 is capped at 3.
        b.setTrackMode(7); assertEquals(3, b.trackMode())
    }

    @Test
    fun recordingIsProOnlyAndTheProPanelRefusesAWrongCode() {
        val v = viewer(igc, "flight.igc")
        val run = Chromium.run("mapuni.html", bridgeValues(v), """
            document.getElementById('btnRec').click();
            var r = { pro: !document.getElementById('pro').classList.contains('hidden'), dev: document.getElementById('proDev').textContent };
            document.getElementById('proCode').value = 'WRONG-CODE'; document.getElementById('proUnlock').click();
            r.msg = document.getElementById('proMsg').textContent;
            r.rec = !document.getElementById('rec').classList.contains('hidden');
            document.getElementById('btnFrame').click();
            return r;""")
        val r = run.result
        assertTrue(r.getBoolean("pro")); assertEquals(Pro.deviceCode(app), r.getString("dev"))
        assertEquals(app.getString(R.string.pro_invalid), r.getString("msg")); assertFalse(r.getBoolean("rec"))
        // The page passes the typed code to checkUnlock, and the fixed false answer makes it show
        // pro_invalid.
        assertEquals("WRONG-CODE", run.calls("checkUnlock").single().getString(1))
        // The real Bridge refuses the same code.
        assertFalse(v.Bridge().checkUnlock("WRONG-CODE"))
        assertTrue(run.calls("startRec").isEmpty())
        // the frame goes to the share sheet as a PNG
        v.Bridge().shareFrame(run.calls("shareFrame").single().getString(1)); idle()
        val send = shadowOf(v).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
        val png = app.contentResolver.openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!)!!.readBytes()
        // 0x89 followed by 'P' starts the PNG signature.
        assertEquals(0x89.toByte(), png[0]); assertEquals('P'.code.toByte(), png[1])
    }

    @Test
    fun withProTheReplayIsRecordedOnceToTheEnd() {
        val v = viewer(igc, "flight.igc")
        // Pro and a 720 resolution replace the snapshot values.
        val run = Chromium.run("mapuni.html", bridgeValues(v, mapOf("isPro" to true, "recRes" to 720)), """
            document.getElementById('btnRec').click();
            document.getElementById('recGo').click();
            recBeginPlayback();
            var controls = document.getElementById('tools').style.visibility;
            return new Promise(function (ok) { var w = setInterval(function () {
              if (__calls.some(function (c) { return c[0] === 'recDone'; })) { clearInterval(w); ok({ controls: controls }); } }, 200); });""")
        assertEquals(720, run.calls("startRec").single().getInt(1))
        assertEquals(1, run.calls("recDone").size)
        assertEquals("hidden", run.result.getString("controls"))
    }

    @Test
    fun exportDeleteAndImport() {
        val v = viewer(igc, "flight.igc")
        // The last-opened prefs and a note for this file are set, so Delete can be checked to
        // clear them.
        prefs.edit().putString("lastName", "flight.igc").putString("lastUri", "x").apply()
        app.getSharedPreferences("track_notes", 0).edit().putString("flight.igc", "n").apply()
        menu(v); menuClick("Export GPX")
        // The export finishes later, so the test waits until an activity start is queued.
        Host.waitFor("export") { shadowOf(v).peekNextStartedActivity() != null }
        val send = shadowOf(v).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val gpx = app.contentResolver.openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!)!!.reader().readText()
        // One trkpt per fix, for s = 0 to 180.
        assertEquals(181, Regex("<trkpt").findAll(gpx).count())
        // ele carries the GPS altitude 1200, not the pressure altitude 1180.
        assertTrue(gpx.contains("<trkpt lat=\"46.000000\" lon=\"8.000000\"><ele>1200</ele><time>2026-07-15T10:00:00Z</time>"))

        menu(v); menuClick("Delete")
        // Delete asks for confirmation first.
        Host.dialog().getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertFalse(File(Storage.tracksDir(app), "flight.igc").exists())
        assertFalse(prefs.contains("lastName")); assertFalse(app.getSharedPreferences("track_notes", 0).contains("flight.igc"))
        // After the delete, the viewer returns RESULT_OK to its caller.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(v).resultCode)

        // opened from outside: import lands in tracks/ with the extension found in the content
        val outside = File(app.cacheDir, "download.txt").apply { writeText(igc) }
        val ext = Robolectric.buildActivity(MapUniActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.fromFile(outside), app, MapUniActivity::class.java)).setup().get()
        assertEquals("download.txt", ext.findViewById<TextView>(R.id.tvTitle).text)
        assertTrue("Import into tracks" in menu(ext))
        menuClick("Import into tracks")
        // The imported file is the same text as the source.
        assertEquals(igc, File(Storage.tracksDir(app), "download.txt.igc").readText())
    }
}
