/*
 * Runs the app's flight-log service client against the stub FlightLogServer started before each
 * test on a local port. pointAt writes the stub's base and a token into the override preferences,
 * so account checks, live tracking, flight sending and LiveTracker all talk to the stub. The app
 * does its network work off the main thread, so tests poll with waitFor or waitDialog, which keep
 * running the main looper until the stub's recorded state or a dialog or toast shows the result.
 * Sending starts from the track viewer's menu on a small IGC written to the tracks folder, and the
 * stub's hits list records each request's token and batch size.
 */
package it.nwp.igclogger

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import it.nwp.igclogger.Host.app
import it.nwp.igclogger.Host.fix
import it.nwp.igclogger.Host.idle
import it.nwp.igclogger.Host.prefs
import it.nwp.igclogger.Host.waitFor
import it.nwp.igclogger.stubs.FlightLogServer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ServerTest : AppTest() {
    private lateinit var server: FlightLogServer

    @Before fun server() {
        server = FlightLogServer()
        server.accounts.add(FlightLogServer.Account("tok-ann", "ann", listOf("paraglider", "hangglider")))
        // The flights sit at 46.0, 8.0: Meadow is exactly there but is a landing, Near Hill is the
        // closest takeoff at about 0.001° off, and Far Hill is half a degree away.
        server.sites.addAll(listOf(FlightLogServer.Site("Far Hill", 46.5, 8.5, "takeoff"), FlightLogServer.Site("Near Hill", 46.001, 8.001, "takeoff"),
            FlightLogServer.Site("Meadow", 46.0, 8.0, "landing")))
        // The account lists only paraglider and hangglider, so the form offers two of these three
        // crafts.
        server.crafts.addAll(listOf("paraglider" to "Paraglider", "hangglider" to "Hang glider", "sailplane" to "Sailplane"))
        pointAt(server.base, "tok-ann")
    }
    @After fun stopServer() = server.stop()

    private fun pointAt(base: String, token: String) =
        prefs.edit().putString("live_base_override", base).putString("live_token_override", token).apply()

    private fun settings(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { idle() }

    @Test
    fun accountAndDebugChecks() {
        // Without overrides no token is set, so the account state starts as missing.
        prefs.edit().remove("live_base_override").remove("live_token_override").apply()
        val s = settings()
        val state = s.findViewById<TextView>(R.id.tvGmState)
        assertEquals(app.getString(R.string.gm_token_missing), state.text.toString())
        // the debug check of base + token
        s.findViewById<EditText>(R.id.etLiveBase).setText(server.base + "/")
        s.findViewById<EditText>(R.id.etLiveToken).setText("tok-ann")
        s.findViewById<View>(R.id.btnLiveTokenCheck).performClick()
        val dbg = s.findViewById<TextView>(R.id.tvLiveTokenState)
        // The check answers off the main thread, so the label is polled.
        waitFor("debug check") { dbg.text.toString() == "OK: ann" }
        s.findViewById<EditText>(R.id.etLiveToken).setText("nope")
        s.findViewById<View>(R.id.btnLiveTokenCheck).performClick()
        waitFor("debug check refused") { dbg.text.toString() == app.getString(R.string.gm_err_token) }
        // the account token, checked against the base now set
        s.findViewById<EditText>(R.id.etLiveToken).setText("")
        s.findViewById<EditText>(R.id.etGmToken).setText("tok-ann")
        // the eye shows the token and then describes hiding it
        val eye = s.findViewById<View>(R.id.btnGmEye).apply { performClick() }
        assertEquals(app.getString(R.string.gm_token_hide), eye.contentDescription)
        assertEquals(android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, s.findViewById<EditText>(R.id.etGmToken).inputType and android.text.InputType.TYPE_MASK_VARIATION)
        eye.performClick(); assertEquals(app.getString(R.string.gm_token_show), eye.contentDescription)
        s.findViewById<View>(R.id.btnGmCheck).performClick()
        waitFor("account check") { state.text.toString() == "Linked as ann" }
        assertEquals("ann", Gm.handle(app))
        s.findViewById<EditText>(R.id.etGmToken).setText("bad")
        // Editing the token resets the state at once, before any check runs.
        assertEquals(app.getString(R.string.gm_not_linked), state.text.toString())
        s.findViewById<View>(R.id.btnGmCheck).performClick()
        waitFor("bad token") { state.text.toString() == app.getString(R.string.gm_err_token) }
    }

    @Test
    fun liveTrackingDuringAFlight() {
        Host.device()
        prefs.edit().putBoolean("live_enabled", true).apply()
        val a = Host.main()
        val svc = Host.startLogging(a)
        // Fourteen fixes, 0.0005° apart northwards and one second apart.
        val fixes = (0 until 14).map { fix(46.0 + it * 0.0005, 8.0, 1000.0 + it, 1784109600000L + it * 1000L) }
        // Passing the activity also feeds its own LocationManager.
        fixes.forEach { Host.gps(it, a) }
        waitFor("live session") { server.lives.size == 1 && server.lives[0].points.isNotEmpty() }
        val live = server.lives.single()
        // the dashboard shares the public link
        val chooser = shadowOf(a).nextStartedActivity
        val text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.endsWith("${server.base}/live/${live.id}"))
        Host.stopLogging(a, svc)
        waitFor("session ended") { live.ended }
        // The stub keys points by epoch seconds, so every fix must arrive once and in order.
        assertEquals(fixes.map { it.time / 1000 }, live.points.keys.toList())
        assertEquals(fixes.map { it.latitude }, live.points.values.map { it.getDouble("lat") })
        // The session id is kept under live_sid_ plus the file name; sendingAFlight relies on that
        // key.
        assertEquals(live.id, prefs.getString("live_sid_2026-07-15-XDS-001-01.igc", null))
        assertEquals(1, server.lives.size)
    }

    /**
     * Six B records one second apart at one position.
     */
    private val igc = "AXDS001\r\nHFDTEDATE:150726,01\r\n" +
        (0..5).joinToString("") { "B10000${it}4600000N00800000EA0100001000\r\n" }

    private fun sendFromViewer(): MapUniActivity {
        val f = File(Storage.tracksDir(app), "flight.igc").apply { writeText(igc) }
        // The viewer gets the file as a URI, a display name and a path.
        val v = Robolectric.buildActivity(MapUniActivity::class.java, Intent(app, MapUniActivity::class.java)
            .putExtra("uri", Uri.fromFile(f).toString()).putExtra("name", "flight.igc").putExtra("path", f.absolutePath)).setup().get()
        Host.menu(v); Host.menuClick(app.getString(R.string.gm_send))
        return v
    }

    /**
     * Null when the latest dialog isn't an AlertDialog, so polling can go on.
     */
    private fun latest(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog
    private fun waitDialog(what: String, test: (AlertDialog) -> Boolean): AlertDialog {
        waitFor(what) { latest()?.let { it.isShowing && test(it) } == true }
        return latest()!!
    }

    @Test
    fun sendingAFlight() {
        // A stored live session L7 and a glider type must both travel with the flight.
        prefs.edit().putString("live_sid_flight.igc", "L7").putString("gliderType", "Alpha 7").apply()
        sendFromViewer()
        val form = waitDialog("form") { it.findViewById<View>(R.id.gmSite) != null }
        val site = form.findViewById<AutoCompleteTextView>(R.id.gmSite)!!
        // The form preselects the nearest takeoff, not the landing site at the same point.
        assertEquals("Near Hill", site.text.toString())
        assertEquals(listOf("Paraglider", "Hang glider"), form.findViewById<Spinner>(R.id.gmCraft)!!.adapter.let { ad -> (0 until ad.count).map { ad.getItem(it) } })
        site.setText("")
        // An empty site must set an error and keep the form open.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(app.getString(R.string.gm_site_required), site.error.toString())
        assertTrue(form.isShowing)
        site.setText("Near Hill")
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val done = waitDialog("sent") { d -> d.findViewById<TextView>(android.R.id.message)?.text == app.getString(R.string.gm_sent_msg) }
        val flight = server.flights.single()
        assertEquals(igc, flight.track)
        // The craft label Paraglider is sent as its code paraglider.
        assertEquals(mapOf("takeoffSite" to "Near Hill", "craft" to "paraglider", "glider" to "Alpha 7", "liveSessionId" to "L7"), flight.fields)
        assertTrue(done.getButton(AlertDialog.BUTTON_POSITIVE).isShown)
        // A successful send removes the stored live session id.
        assertNull(prefs.getString("live_sid_flight.igc", null))

        // the same track again: the server says duplicate, force sends it anyway
        done.dismiss()
        sendFromViewer()
        val form2 = waitDialog("form again") { it.findViewById<View>(R.id.gmSite) != null }
        form2.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The duplicate message comes from the stub; nothing new is stored until force is used.
        val dup = waitDialog("duplicate") { d -> d.findViewById<TextView>(android.R.id.message)?.text == "This track was already sent" }
        assertEquals(1, server.flights.size)
        // The neutral button repeats the send with force set to true.
        dup.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitFor("forced") { server.flights.size == 2 }
        assertEquals("true", server.flights[1].fields["force"])
    }

    @Test
    fun errorsByCode() {
        // A wrong token still lets the form open; the refusal comes only on send.
        pointAt(server.base, "wrong")
        sendFromViewer()
        // nothing loads with a wrong token; sending says why
        val form = waitDialog("form") { it.findViewById<View>(R.id.gmSite) != null }
        form.findViewById<AutoCompleteTextView>(R.id.gmSite)!!.setText("Near Hill")
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("token error") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.gm_err_token) }
        pointAt(server.base, "tok-ann")
        val r = Gm.upload(app, "not an igc", "x.igc", mapOf("takeoffSite" to "Near Hill"))
        // A body that is not IGC is refused with 415.
        assertEquals(415, r.code)
        // With no takeoff site, the error body names the missing field.
        assertEquals("The takeoff site is required",
            Gm.upload(app, igc, "x.igc", emptyMap()).body!!.getJSONObject("fields").getString("takeoffSite"))
        // With the server gone, sending from the viewer must end in a network-error toast.
        server.stop()
        sendFromViewer()
        waitFor("network error") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.gm_err_net) }
    }

    @Test
    fun theTokenGoesOnlyToTheBaseOrigin() {
        val other = FlightLogServer()
        try {
            // An absolute URL on another origin must go without the token, while a relative path
            // goes to the base with it.
            Gm.livePoints(app, "${other.base}/api/live/L1/points", JSONArray())
            Gm.livePoints(app, "/api/live/L1/points", JSONArray())
            assertNull(other.hits.single().auth)
            assertEquals("Bearer tok-ann", server.hits.last().auth)
        } finally { other.stop() }
    }

    /**
     * Each step moves main-looper time one second and sleeps 15 ms of real time so the tracker's
     * worker thread can run.
     */
    private fun advance(seconds: Int) = repeat(seconds) { idle(1000); Thread.sleep(15) }

    @Test
    fun trackerHalvesBatchesOn413DropsOn422AndOpensANewSessionOn404() {
        server.stop()
        // A fresh stub that refuses batches above 30 points.
        server = FlightLogServer(maxPointsPerBatch = 30).apply { accounts.add(FlightLogServer.Account("tok-ann", "ann", emptyList())) }
        pointAt(server.base, "tok-ann")
        val t = LiveTracker(app)
        for (k in 1..100L) t.addPoint(k, 46.0, 8.0 + k * 1e-4, 1000, 1000, 20, 90)
        t.start(null, null, 46.0, 8.0, "public") {}
        // Polling keeps advancing time, because the tracker sends only as looper time passes.
        waitFor("all points") { advance(10); server.lives.singleOrNull()?.points?.size == 100 }
        // Hits with a negative batch are not point uploads. The sizes run 100, 100, 50, 25:
        // halving stops at 25, the first size under 30.
        assertEquals(listOf(100, 100, 50, 25), server.hits.filter { it.batch >= 0 }.map { it.batch }.take(4))

        // a batch the server rejects as invalid is dropped, the next goes through
        t.addPoint(200, 100.0, 8.0, null, null, null, null)
        waitFor("rejected") { advance(10); server.hits.last().batch == 1 }
        t.addPoint(201, 46.1, 8.0, null, null, null, null)
        waitFor("next point") { advance(10); server.lives[0].points.containsKey(201L) }
        assertTrue(!server.lives[0].points.containsKey(200L))

        // the server forgot the session: a new one takes the queue
        val first = server.lives.removeAt(0)
        t.addPoint(300, 46.2, 8.0, null, null, null, null)
        waitFor("new session") { advance(10); server.lives.singleOrNull()?.points?.containsKey(300L) == true }
        assertTrue(server.lives[0].id != first.id)
        // The tracker must report the new session as its own.
        assertEquals(server.lives[0].id, t.sessionId())
        t.stop()
        waitFor("ended") { server.lives[0].ended }
    }

    @Test
    fun trackerBacksOffWhileNoSessionCanBeOpened() {
        // With no server, no session can be opened.
        server.stop()
        val t = LiveTracker(app)
        t.addPoint(1, 46.0, 8.0, null, null, null, null)
        t.start(null, null, null, null, "public") {}
        // backoffMs is private and is read by reflection.
        val backoff = LiveTracker::class.java.getDeclaredField("backoffMs").apply { isAccessible = true }
        val seen = ArrayList<Long>()
        waitFor("backoff") {
            advance(1)
            val b = backoff.getLong(t)
            // Records each new value once: the delay starts at 10 s and doubles up to a 60 s cap.
            if (seen.lastOrNull() != b) seen.add(b)
            b == 60_000L
        }
        assertEquals(listOf(10_000L, 20_000L, 40_000L, 60_000L), seen)
        t.stop()
    }
}
