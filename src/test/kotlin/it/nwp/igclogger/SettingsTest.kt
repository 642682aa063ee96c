/*
 * Robolectric tests drive SettingsActivity through its views and check what the actions leave
 * behind: shared preferences, AppCompat night mode and app locales, toasts, dialogs, started
 * intents, and a track file written by the logger service. Each test opens a fresh activity with
 * open() and then acts through type() and tap(). Both helpers call idle() after every action, so
 * listeners and posted work have finished before an assertion reads prefs. Some tests use Host
 * helpers to feed barometer pressure and GPS fixes, or run a local UpdateHost server, which is
 * stopped in a finally block. All steps within a test share the app's prefs (Host.prefs) and the
 * tracks directory.
 */
package it.nwp.igclogger

import android.content.Intent
import android.media.AudioAttributes
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import it.nwp.igclogger.Host.app
import it.nwp.igclogger.Host.idle
import it.nwp.igclogger.Host.prefs
import it.nwp.igclogger.stubs.UpdateHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {

    /**
     * setup() runs the whole create/start/resume lifecycle; the trailing idle() drains work posted
     * during it before any view is touched.
     */
    private fun open(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { idle() }
    /**
     * Setting the text is what the activity reacts to; idle() lets the resulting save finish
     * before the caller checks prefs.
     */
    private fun SettingsActivity.type(id: Int, text: String) { findViewById<EditText>(id).setText(text); idle() }
    /**
     * performClick runs the view's click listener synchronously, and idle() then flushes anything
     * that listener posted.
     */
    private fun SettingsActivity.tap(id: Int) { findViewById<View>(id).performClick(); idle() }

    @Test
    fun typedFieldsAreWhatTheLoggerReads() {
        // The handle is what Host.pressure feeds readings through, and !! makes the test fail at
        // once if no device is available.
        val baro = Host.device()!!
        val s = open()
        s.type(R.id.etPilot, "Ann Pilot"); s.type(R.id.etGliderType, "Alpha 7")
        // The comma in "9,5" is accepted as a decimal separator: the assertion below expects 9.5
        // km/h.
        s.type(R.id.etTrimPre, "7"); s.type(R.id.etTrimToSpeed, "9,5"); s.type(R.id.etTrimDist, "80")
        s.type(R.id.etVarioRise, "0.4"); s.type(R.id.etVarioSink, "-1.5"); s.type(R.id.etVarioVol, "60")
        s.tap(R.id.cbVario)
        // half typed numbers keep the stored value
        s.type(R.id.etVarioSink, "-"); s.type(R.id.etTrimPre, "")
        // The trim still holds 7 s and the sink still holds -1.5 after the edits to "-" and "", so
        // partial input never overwrote the stored values.
        val trim = Prefs.loadTrim(app)
        assertEquals(7, trim.preSeconds); assertEquals(9.5, trim.takeoffKmh, 1e-6); assertEquals(80.0, trim.distM, 1e-6)
        assertEquals(0.4f, prefs.getFloat("vario_rise", 0f)); assertEquals(-1.5f, prefs.getFloat("vario_sink", 0f))
        assertEquals(60, prefs.getInt("vario_volume", 0)); assertTrue(prefs.getBoolean("vario_sound", false))

        // a flight's header carries them
        val svc = Robolectric.buildService(IgcLoggerService::class.java).create().startCommand(0, 1)
        // One pressure reading before the fixes, so the service has barometric data while the
        // fixes arrive.
        Host.pressure(baro, 950f)
        (0..1).forEach { Host.gps(Host.fix(46.0, 8.0 + it * 0.001, 900.0, 1784109600000L + it * 1000)) }
        // Destroying the service closes the flight and writes the .igc file; idle() lets that
        // finish before the file is read.
        svc.destroy(); idle()
        val igc = File(Storage.tracksDir(app), "2026-07-15-XDS-001-01.igc").readText()
        assertTrue(igc.contains("HFPLTPILOTINCHARGE:Ann Pilot") && igc.contains("HFGTYGLIDERTYPE:Alpha 7"))
    }

    @Test
    fun chipsChangeTheirKeyAndEffect() {
        val s = open()
        s.tap(R.id.chipThemeDark)
        // The dark chip both stores "dark" under "theme" and switches the default night mode at
        // once, without a restart.
        assertEquals("dark", prefs.getString("theme", "")); assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        s.tap(R.id.chipThemeSystem)
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
        val s2 = open()
        s2.tap(R.id.chipChAlarm)
        // Only the stored integer is known here; VarioBeeper.usageFor turns it into an audio
        // usage, and the alarm chip has to store the value that maps to USAGE_ALARM.
        assertEquals(AudioAttributes.USAGE_ALARM, VarioBeeper.usageFor(prefs.getInt("vario_channel", 0)))
        s2.tap(R.id.chipMarkerHang); assertEquals(2, prefs.getInt("marker_kind", 0))
        s2.tap(R.id.rbExportBaro); assertEquals("baro", prefs.getString("exportAlt", ""))
        s2.tap(R.id.cbLive); assertTrue(prefs.getBoolean("live_enabled", false))
        // A typed 9000 is stored as 5000, so the trail length is capped at 5000 m.
        s2.type(R.id.etTrailM, "9000"); assertEquals(5000, prefs.getInt("track_trail_m", 0))
        // "12x" does not parse, so the stored 5000 is kept rather than reset.
        s2.type(R.id.etTrailM, "12x"); assertEquals(5000, prefs.getInt("track_trail_m", 0))
    }

    @Test
    fun choosingItalianShowsItalianOnTheNextScreen() {
        open().tap(R.id.chipLangIt)
        // The chip sets the application locales through AppCompatDelegate, and they read back as
        // the tag "it".
        assertEquals("it", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // the system's part: the app locale goes into the configuration
        RuntimeEnvironment.setQualifiers("+it")
        // This activity is built after the qualifier change, so its resources resolve to the
        // Italian strings.
        val f = Robolectric.buildActivity(FilesActivity::class.java).setup().get()
        assertEquals("TRACCE", f.findViewById<TextView>(R.id.tvTitle).text)
        assertEquals("Cartelle", f.findViewById<Button>(R.id.btnPickFolder).text)
        // On a fresh open the Italian chip comes back checked, so the choice is restored and not
        // only applied.
        assertTrue(open().findViewById<android.widget.RadioButton>(R.id.chipLangIt).isChecked)
    }

    @Test
    fun calibrationStoresTheQnhThatReadsTheTypedAltitude() {
        // Having a barometer device is what keeps btnCalibrate enabled; compare the next test,
        // which has none.
        val baro = Host.device()!!
        val s = open()
        s.tap(R.id.btnCalibrate)   // nothing typed: nothing stored, the altitude is asked for
        assertFalse(prefs.contains("qnh"))
        assertEquals(app.getString(R.string.cal_need_alt), ShadowToast.getTextOfLatestToast())
        // At 890 hPa the current-altitude text fills in with a value in metres.
        Host.pressure(baro, 890f); idle()
        assertTrue(s.findViewById<TextView>(R.id.tvBaroNow).text.contains("m"))
        s.type(R.id.etRealAlt, "1000"); s.tap(R.id.btnCalibrate)
        // The stored QNH is checked by inverting it: Baro.altitudeM at 890 hPa with that QNH must
        // give the typed 1000 m to within 0.5 m.
        assertEquals(1000.0, Baro.altitudeM(890.0, prefs.getFloat("qnh", 0f).toDouble()), 0.5)
        // The label uses the same two-decimal format and default locale as this expectation, so
        // the strings match exactly.
        assertEquals(String.format("QNH: %.2f hPa", prefs.getFloat("qnh", 0f)), s.findViewById<TextView>(R.id.tvQnh).text.toString())
    }

    @Test
    fun withoutABarometerTheCalibrationSaysSo() {
        // Host.device() is never called here, so the activity finds no barometer.
        val s = open()
        assertEquals(View.VISIBLE, s.findViewById<View>(R.id.tvNoBaroMsg).visibility)
        assertFalse(s.findViewById<View>(R.id.btnCalibrate).isEnabled)
    }

    @Test
    fun versionTapsCountDownToProThenDebug() {
        val s = open()
        val debug = s.findViewById<View>(R.id.llDebug)
        val pro = s.findViewById<Button>(R.id.btnPro)
        assertEquals(View.GONE, pro.visibility)
        s.tap(R.id.tvVersion)
        // After the first tap two remain, so the third tap reveals btnPro.
        assertEquals("2 taps left", ShadowToast.getTextOfLatestToast())
        s.tap(R.id.tvVersion); s.tap(R.id.tvVersion)
        assertEquals(View.VISIBLE, pro.visibility)
        // Taps four to six: after the sixth, one more tap reaches the debug section.
        repeat(3) { s.tap(R.id.tvVersion) }
        assertEquals("1 tap to the debug section", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, debug.visibility)
        // The seventh tap shows llDebug, and btnDebugHide hides it again.
        s.tap(R.id.tvVersion)
        assertEquals(View.VISIBLE, debug.visibility)
        s.tap(R.id.btnDebugHide)
        assertEquals(View.GONE, debug.visibility)
    }

    @Test
    fun aWrongUnlockCodeIsRefusedAndAutoTrimStaysOff() {
        val s = open()
        // Without Pro, the tap leaves the box unchecked and opens the unlock dialog.
        s.tap(R.id.cbAutoTrim)
        assertFalse(s.findViewById<CheckBox>(R.id.cbAutoTrim).isChecked)
        val d = Host.dialog()
        assertTrue(d.isShowing)
        val code = Pro.deviceCode(s)
        val views = Host.views(d)
        // The dialog shows Pro.deviceCode as plain text among its views.
        assertTrue(views.any { it is TextView && it.text.toString() == code })
        (views.first { it is EditText } as EditText).setText("ABCD-EFGH-" + "K".repeat(100))
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(app.getString(R.string.pro_invalid), ShadowToast.getTextOfLatestToast())
        // After the refusal the dialog stays open, and neither Pro nor trimEnabled is set.
        assertTrue(d.isShowing)
        assertFalse(Pro.isPro(app))
        assertFalse(prefs.getBoolean("trimEnabled", false))
        // Remove Pro in the debug section clears it
        Pro.setPro(app, true)
        // btnDebugPro clears a Pro flag that was set directly.
        s.tap(R.id.btnDebugPro)
        assertFalse(Pro.isPro(app))
    }

    @Test
    fun updateCheckAgainstTheStandInHost() {
        val dir = File(app.cacheDir, "host").apply { mkdirs() }
        // UpdateHost serves the files in dir under host.base.
        val host = UpdateHost(dir)
        try {
            // The override points the update check at the local server.
            prefs.edit().putString("update_base_override", host.base).apply()
            File(dir, "app-2.apk").writeText("new apk")
            // Version code 2 is above the installed one; the later response with code 1 reads "Up
            // to date (1.0.0)".
            File(dir, "latest.json").writeText("""{"versionCode":2,"versionName":"1.1.0","notes":"Faster","apkUrl":"${host.base}app-2.apk"}""")
            // Install permission is granted, so accepting the dialog reaches the install intent.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            val s = open()
            s.tap(R.id.btnCheckUpdate)
            // The check completes later, so the test polls until the checking toast is replaced or
            // a dialog appears.
            Host.waitFor("update dialog") { ShadowToast.getTextOfLatestToast() != app.getString(R.string.update_checking) || (org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true) }
            val d = Host.dialog()
            assertTrue(d.findViewById<TextView>(android.R.id.message)!!.text.contains("Faster"))
            // Accepting downloads the APK and starts an ACTION_VIEW intent with the APK MIME type,
            // whose content is the served file.
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            var install: Intent? = null
            Host.waitFor("install intent") { install = shadowOf(s).nextStartedActivity; install != null }
            assertEquals(Intent.ACTION_VIEW, install!!.action)
            assertEquals("application/vnd.android.package-archive", install!!.type)
            assertEquals("new apk", app.contentResolver.openInputStream(install!!.data!!)!!.reader().readText())

            File(dir, "latest.json").writeText("""{"versionCode":1,"versionName":"1.0.0","apkUrl":"${host.base}app-2.apk"}""")
            s.tap(R.id.btnCheckUpdate)
            Host.waitFor("up to date") { ShadowToast.getTextOfLatestToast() == "Up to date (1.0.0)" }
        } finally { host.stop() }
        // The override still names the stopped server, so this check fails and shows
        // update_check_failed.
        val s = open()
        s.tap(R.id.btnCheckUpdate)
        Host.waitFor("failure") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.update_check_failed) }
    }

    @Test
    fun qrDialogsAndTheApkShare() {
        val s = open()
        s.tap(R.id.btnQrSite)
        // The QR dialog shows Gm.BASE as its URL, and qrClose dismisses it.
        assertEquals(Gm.BASE, Host.dialog().findViewById<TextView>(R.id.qrUrl)!!.text.toString())
        Host.dialog().findViewById<View>(R.id.qrClose)!!.performClick(); idle()
        assertFalse(Host.dialog().isShowing)
        s.tap(R.id.btnShareApk)
        // The started activity is a chooser whose EXTRA_INTENT carries the actual send intent.
        val send = shadowOf(s).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/vnd.android.package-archive", send.type)
    }

    @Test
    fun overridesAreSavedTrimmed() {
        val s = open()
        // Surrounding spaces and trailing slashes are both removed from the base URL.
        s.type(R.id.etLiveBase, " http://127.0.0.1:9/api// ")
        // Only the outer spaces of the token are trimmed; inner spaces are kept.
        s.type(R.id.etLiveToken, " t o k ")
        assertEquals("http://127.0.0.1:9/api", prefs.getString("live_base_override", ""))
        assertEquals("t o k", prefs.getString("live_token_override", ""))
        s.type(R.id.etLiveBase, "   ")
        // A blank field stores an empty string; the default "x" shows the key was written, not
        // removed.
        assertEquals("", prefs.getString("live_base_override", "x"))
        // With no base set, the token check reports debug_need_base instead of making a request.
        s.tap(R.id.btnLiveTokenCheck)
        assertEquals(app.getString(R.string.debug_need_base), s.findViewById<TextView>(R.id.tvLiveTokenState).text.toString())
    }
}
