/*
 * Two Robolectric tests cover flight video and charting. The first renders AltitudeChartView into
 * a bitmap with native graphics, counts pixels of the baro line colour, and checks the seconds
 * value passed to onScrub when the chart is touched. The second opens MapUniActivity on a one-fix
 * IGC file and starts a recording through its Bridge. It answers the screen-capture request, then
 * follows the RecorderService start intent until the failure toast appears.
 */
package it.nwp.igclogger

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import it.nwp.igclogger.Host.app
import it.nwp.igclogger.Host.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoChartTest : AppTest() {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theChartDrawsTheProfileAndScrubbingReportsSeconds() {
        val chart = AltitudeChartView(app)
        // The times are 0 to 1800 s in 600 s steps, and the last argument is 1800.
        chart.setData(intArrayOf(1000, 1400, 1200, 900), intArrayOf(990, 1390, 1210, 905), intArrayOf(0, 600, 1200, 1800), 1800)
        // An exact 400×120 measure and layout give draw() and touch mapping a known size.
        chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY))
        chart.layout(0, 0, 400, 120)
        val bmp = Bitmap.createBitmap(400, 120, Bitmap.Config.ARGB_8888)
        chart.draw(Canvas(bmp))
        var baro = 0
        // Only exact matches of the baro line colour are counted, and anti-aliased edges miss;
        // hence the loose threshold of 100.
        for (y in 0 until 120) for (x in 0 until 400) if (bmp.getPixel(x, y) == 0xFFE8833A.toInt()) baro++
        assertTrue("baro line drawn", baro > 100)
        var scrub = -1
        chart.onScrub = { scrub = it }
        // A single ACTION_DOWN is enough to fire onScrub.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 200f, 60f, 0))
        // x = 200 is the middle of the 400 px width, so half of 1800 s gives 900.
        assertEquals(900, scrub)
    }

    @Test
    fun recordingAsksForScreenCaptureAndStartsTheRecorder() {
        val f = File(Storage.tracksDir(app), "flight.igc").apply { writeText("B1000004600000N00800000EA0100001000\r\n") }
        val v = Robolectric.buildActivity(MapUniActivity::class.java, Intent(app, MapUniActivity::class.java)
            .putExtra("uri", Uri.fromFile(f).toString()).putExtra("name", "flight.igc")).setup().get()
        // startRec stores 720 as the short video side and asks for screen capture with
        // startActivityForResult.
        v.Bridge().startRec(720); idle()
        assertEquals(720, Prefs.videoShort(app))
        val ask = shadowOf(v).nextStartedActivityForResult
        // Answering RESULT_OK hands the capture data back, and the activity then starts
        // RecorderService.
        shadowOf(v).receiveResult(ask.intent, Activity.RESULT_OK, Intent("capture")); idle()
        val start = shadowOf(app).nextStartedService
        assertEquals(RecorderService.ACTION_START, start.action)
        // The output takes the track's base name with .mp4.
        assertEquals("flight.mp4", start.getStringExtra(RecorderService.EX_NAME))
        // The width passed to the recorder must be even.
        assertEquals(0, start.getIntExtra(RecorderService.EX_W, 1) % 2)
        // Robolectric has no screen capture: the projection can't be had, and the viewer is told.
        Robolectric.buildService(RecorderService::class.java, start).create().startCommand(0, 1); idle()
        assertEquals(app.getString(R.string.rec_failed), ShadowToast.getTextOfLatestToast())
    }
}
