/*
 * Robolectric tests of the dashboard's altitude and vario readouts, of the landing point (recorded
 * from GPS, chosen from a saved list or picked on the map page), of the glide page built on that
 * landing, and of the vario beeper. Pressures are produced with hpaAt from an altitude profile in
 * metres. Sensor time stamps are advanced by hand in nanoseconds, and idle() follows each input
 * before anything is asserted. The tests check both the text the screens show and the values
 * written to the shared preferences.
 */
package it.nwp.igclogger

import android.app.Activity
import android.app.NotificationManager
import androidx.appcompat.app.AlertDialog
import androidx.viewpager2.widget.ViewPager2
import it.nwp.igclogger.Host.app
import it.nwp.igclogger.Host.fix
import it.nwp.igclogger.Host.gps
import it.nwp.igclogger.Host.idle
import it.nwp.igclogger.Host.prefs
import it.nwp.igclogger.Host.shown
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AltitudeLandingTest : AppTest() {

    /** Pressure giving [alt] metres at [qnh]. */
    private fun hpaAt(alt: Double, qnh: Double = 1013.25) = (qnh * Math.pow(1 - alt / 44330.0, 5.255)).toFloat()

    /**
     * Altitude comes from pressure at the stored QNH until the altitude field is tapped, and the
     * vario keeps its last value across a long gap.
     */
    @Test
    fun altitudeFromBaroAtQnhVarioFromClimbAndTapForGps() {
        val baro = Host.device()!!
        prefs.edit().putFloat("qnh", 1020f).apply()
        val a = Host.main()
        var t = 1_000_000_000L
        // Eleven samples one second apart, for 500 to 520 m at QNH 1020. That is the same QNH
        // stored above, so the altitude reads back exactly 520.
        for (k in 0..10) { Host.pressure(baro, hpaAt(500.0 + 2 * k, 1020.0), t); t += 1_000_000_000L }
        idle()
        assertEquals("520", shown(a, R.id.tvAltitude).text)
        assertEquals("ALTITUDE · baro", shown(a, R.id.tvAltDesc).text)
        // 2 m/s climb, filtered with a 1 s time constant: close to 2 after ten seconds
        assertEquals("+2.0", shown(a, R.id.tvVario).text)
        // a 6 s gap is not differentiated: the vario keeps its value
        Host.pressure(baro, hpaAt(600.0, 1020.0), t + 5_000_000_000L); idle()
        // After the loop t is already one second past the last sample, so adding 5 s makes a 6 s
        // gap. If it were differentiated, the 80 m jump to 600 m would show as a large climb.
        assertEquals("+2.0", shown(a, R.id.tvVario).text)

        gps(fix(46.0, 8.0, 733.0, 0L), a)
        // One tap switches the source to GPS and stores that choice as alt_show_gps. A second tap
        // goes back to baro, now showing the 600 m of the last pressure sample.
        shown(a, R.id.tvAltitude).performClick(); idle()
        assertEquals("733", shown(a, R.id.tvAltitude).text)
        assertEquals("ALTITUDE · GPS", shown(a, R.id.tvAltDesc).text)
        assertTrue(prefs.getBoolean("alt_show_gps", false))
        shown(a, R.id.tvAltitude).performClick(); idle()
        assertEquals("600", shown(a, R.id.tvAltitude).text)
    }

    /**
     * Types name into the open dialog's text field and confirms it with the positive button.
     */
    private fun nameIt(name: String) {
        val d = Host.dialog()
        Host.edit(d).setText(name)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
    }

    /**
     * Saved landings are a JSON array of objects with keys n, la, lo and e. An absent preference
     * reads as an empty array.
     */
    private fun landings() = JSONArray(prefs.getString("saved_landings", "[]"))

    @Test
    fun landingByGpsListAndManage() {
        Host.device()
        val a = Host.main()
        a.findViewById<ViewPager2>(R.id.pager).setCurrentItem(2, false); idle()
        // With no fix yet, the button only shows the wait-for-GPS toast.
        shown(a, R.id.btnRecLandGps).performClick(); idle()
        assertEquals(app.getString(R.string.land_wait_gps), ShadowToast.getTextOfLatestToast())
        gps(fix(45.0, 7.0, 400.0, 0L), a)
        shown(a, R.id.btnRecLandGps).performClick(); idle()
        // Five fixes arrive after the second press, at 45.0001 to 45.0005. The stored 45.0003 is
        // their centre, so the 45.0 fix from before the press is not part of it.
        for (k in 1..5) gps(fix(45.0 + k * 0.0001, 7.0, 400.0, 0L), a)
        assertEquals(45.0003f, prefs.getFloat("land_lat", 0f), 1e-6f)
        assertEquals(7.0f, prefs.getFloat("land_lon", 0f), 1e-6f)
        nameIt("Field")
        assertEquals("Field", landings().getJSONObject(0).getString("n"))
        // saved again under the same name, in any case: it replaces the first
        shown(a, R.id.btnRecLandGps).performClick(); idle()
        for (k in 1..5) gps(fix(45.1, 7.1, 400.0, 0L), a)
        // FIELD differs from Field only in case. The one remaining entry carries the new position,
        // 45.1.
        nameIt("FIELD")
        assertEquals(1, landings().length())
        assertEquals(45.1, landings().getJSONObject(0).getDouble("la"), 1e-4)

        // a second landing under the same name (any case) replaces the first
        prefs.edit().putString("saved_landings", JSONArray()
            .put(org.json.JSONObject().put("n", "Beach").put("la", 44.0).put("lo", 9.0).put("e", 5.0))
            .put(landings().getJSONObject(0)).toString()).apply()
        // The list shows Beach first. Choosing row 0 makes it the current landing, and the info
        // line shows its stored elevation e of 5 m.
        shown(a, R.id.btnRecLandList).performClick(); idle()
        shadowOf(Host.dialog().listView).performItemClick(0); idle()
        assertEquals(44.0f, prefs.getFloat("land_lat", 0f))
        assertEquals("Landing at 5 m", shown(a, R.id.tvLandInfo).text)

        shown(a, R.id.btnRecLandList).performClick(); idle()
        // After the neutral button, clicking row 0 removes Beach and leaves FIELD.
        Host.dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); idle()
        shadowOf(Host.dialog().listView).performItemClick(0); idle()
        assertEquals(1, landings().length())
        assertEquals("FIELD", landings().getJSONObject(0).getString("n"))
    }

    @Test
    fun glidePageShowsRatioDistanceHeightAndMargins() {
        val baro = Host.device()!!
        // landing 2 km east at 500 m
        prefs.edit().putFloat("land_lat", 46.0f).putFloat("land_lon", 8.026f).putFloat("land_alt", 500f).apply()
        val a = Host.main()
        a.findViewById<ViewPager2>(R.id.pager).setCurrentItem(2, false); idle()
        // 10 m/s east, sinking 1 m/s: glide 10
        var t = 1_000_000_000L
        // Nine one-second samples at altitude 900 - k m (standard QNH), with longitude stepping
        // 10/77,300 degrees. At 46° latitude a degree of longitude is close to 77.3 km, so each
        // step is about 10 m east. 10 m forward per 1 m down gives a glide ratio of 10.
        for (k in 0..8) {
            Host.pressure(baro, hpaAt(900.0 - k), t); t += 1_000_000_000L
            gps(fix(46.0, 8.0 + k * 10 / 77_300.0, 0.0, 0L), a)
        }
        val eff = shown(a, R.id.tvEff).text.toString().toDouble()
        assertEquals(10.0, eff, 0.5)
        val dist = shown(a, R.id.tvDistLand).text.toString()
        assertTrue(dist, dist.endsWith(" km"))
        // The last baro altitude is 892 m, which is 392 m above the 500 m landing.
        assertEquals("392 m", shown(a, R.id.tvDeltaH).text)
        val margin = shown(a, R.id.tvMargin).text.toString().removeSuffix(" m").toInt()
        val d = dist.removeSuffix(" km").toDouble() * 1000
        // The margin is the height left after gliding the distance at the measured ratio. With
        // about 1.93 km to go, 392 - 1930 / 10 ≈ 199 m. The 15 m tolerance covers the rounding of
        // the km shown.
        assertEquals(392 - d / eff, margin.toDouble(), 15.0)
        // A positive margin is drawn in this colour.
        assertEquals(0xFF33B36B.toInt(), shown(a, R.id.tvMargin).currentTextColor)
    }

    @Test
    fun mapPickerPointWithTheAltitudeTypedIsShiftedToTheDisplayedFrame() {
        val baro = Host.device()!!
        val a = Host.main()
        Host.pressure(baro, hpaAt(1500.0)); idle()
        gps(fix(46.0, 8.0, 1450.0, 0L), a)
        a.findViewById<ViewPager2>(R.id.pager).setCurrentItem(2, false); idle()
        shown(a, R.id.btnRecLandMap).performClick(); idle()
        // Opening the map picker passes the current GPS position along, with tlat as its latitude.
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(LandPickActivity::class.java.name, pick.intent.component!!.className)
        assertEquals(46.0, pick.intent.getDoubleExtra("tlat", 0.0), 0.0)
        // the page confirms a point with no ground elevation (NaN): the app asks for it
        val picker = org.robolectric.Robolectric.buildActivity(LandPickActivity::class.java, pick.intent).setup().get()
        picker.Bridge().confirm(46.01, 8.02, Double.NaN, Double.NaN); idle()
        val res = shadowOf(picker)
        assertEquals(Activity.RESULT_OK, res.resultCode)
        // The picker was built apart from the dashboard, so its result is handed back by hand. The
        // dashboard then asks for the altitude in a dialog.
        shadowOf(a).receiveResult(pick.intent, res.resultCode, res.resultIntent); idle()
        // The typed 600 m is taken in the GPS frame and shifted by the baro minus GPS difference
        // before it is stored.
        Host.edit(Host.dialog()).setText("600")
        Host.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        // baro 1500 where the GPS says 1450: +50
        assertEquals(650f, prefs.getFloat("land_alt", 0f), 0.5f)
        assertEquals(46.01f, prefs.getFloat("land_lat", 0f), 1e-5f)
    }

    /**
     * The beeper stays silent until sound while idle is enabled, sounds once it is, and while
     * logging obeys the do-not-disturb filter.
     */
    @Test
    fun theBeeperSoundsForAClimbIdleIfChosenAndKeepsQuietUnderDoNotDisturb() {
        val baro = Host.device()!!
        // A zero delay lets the beeper sound as soon as the climb zone is entered.
        prefs.edit().putBoolean("vario_sound", true).putFloat("vario_delay", 0f).apply()
        var written = 0
        // The listener runs on the beeper's own thread, so the byte count is read and reset under
        // a lock.
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> synchronized(this) { written += data.size } }
        ShadowAudioTrack.addAudioDataListener(listener)
        val nm = app.getSystemService(NotificationManager::class.java)
        var t = 1_000_000_000L
        // Each call feeds 3 m every 0.2 s, a 15 m/s climb, and keeps t rising across calls. The
        // real 400 ms sleep gives the beeper thread time to write audio.
        fun climb() { for (k in 0..10) { Host.pressure(baro, hpaAt(1000.0 + 3 * k), t); t += 200_000_000L }; idle(200); Thread.sleep(400) }
        // idle sound is off unless chosen
        val c = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = c.get(); idle()
        climb()
        assertEquals(0, synchronized(this) { written })
        prefs.edit().putBoolean("vario_when_idle", true).apply()
        // Pause and resume so the new vario_when_idle value takes effect before the next climb.
        c.pause().resume()
        climb()
        assertTrue(synchronized(this) { written } > 0)
        c.pause()
        prefs.edit().putBoolean("vario_when_idle", false).apply()
        // With do-not-disturb set and idle sound off, the beeper must stay silent even while
        // logging.
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE)
        c.resume(); idle()
        synchronized(this) { written = 0 }
        val svc = Host.startLogging(a)
        climb()
        assertEquals(0, synchronized(this) { written })
        // Lifting do-not-disturb lets the same climb be heard while logging.
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
        climb()
        assertTrue(synchronized(this) { written } > 0)
        ShadowAudioTrack.removeAudioDataListener(listener)
        Host.stopLogging(a, svc)
    }
}
