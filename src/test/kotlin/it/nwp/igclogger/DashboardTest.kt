/*
 * Robolectric tests of the main dashboard: the three-page pager and its remembered page, the
 * status line bound to the view model, the compass and its calibration overlay, per-page pinch
 * scaling and the stored theme choice. Sensor events are pushed through the shadow SensorManager
 * and touches through dispatchTouchEvent. Each result is read back from views or from the shared
 * preferences.
 */
package it.nwp.igclogger

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.viewpager2.widget.ViewPager2
import it.nwp.igclogger.Host.app
import it.nwp.igclogger.Host.idle
import it.nwp.igclogger.Host.prefs
import it.nwp.igclogger.Host.shown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DashboardTest : AppTest() {
    @Test
    fun startShowsThreePagesRemembersThePageAndOpensSettingsOnce() {
        val a = Host.main()
        // Only the first launch opens settings; the second Host.main() starts nothing.
        assertEquals(SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        val pager = a.findViewById<ViewPager2>(R.id.pager)
        assertEquals(3, pager.adapter!!.itemCount)
        assertEquals("START", shown(a, R.id.btnToggle).text)
        pager.setCurrentItem(2, false); idle()
        assertEquals(View.VISIBLE, shown(a, R.id.btnRecLandGps).visibility)
        // The dot for the current page is fully opaque and the others are at 0.3.
        assertEquals(1.0f, a.findViewById<View>(R.id.navDot2).alpha)
        // The chosen page is stored as dash_page and restored by the next activity.
        assertEquals(2, prefs.getInt("dash_page", 0))

        val again = Host.main()
        assertNull(shadowOf(again).nextStartedActivity)
        assertEquals(2, again.findViewById<ViewPager2>(R.id.pager).currentItem)
        assertEquals(0.3f, again.findViewById<View>(R.id.navDot0).alpha)
    }

    @Test
    fun statusBarFollowsTheViewModel() {
        val a = Host.main()
        val status = a.findViewById<TextView>(R.id.tvStatus2)
        a.vm.statusText.value = "hello"; a.vm.statusVisible.value = true; idle()
        assertEquals("hello", status.text.toString())
        assertEquals(View.VISIBLE, status.visibility)
        a.vm.statusVisible.value = false; idle()
        assertEquals(View.INVISIBLE, status.visibility)
    }

    @Test
    fun compassHeadingAndCalibrationOverlay() {
        val sm = app.getSystemService(SensorManager::class.java)
        val rot = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        val mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)
        shadowOf(sm).addSensor(rot); shadowOf(sm).addSensor(mag)
        val a = Host.main()
        // Flat phone turned 90° clockwise about the vertical axis: heading east.
        val s = Math.sin(Math.toRadians(-45.0)).toFloat(); val c = Math.cos(Math.toRadians(-45.0)).toFloat()
        // Rotation vector values are the quaternion's x, y, z and w. Here z = sin(-45°) and w =
        // cos(-45°), a -90° turn about the vertical axis, which the compass shows as 090°.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rot)
            .setValues(floatArrayOf(0f, 0f, s, c)).build())
        idle()
        assertEquals("090°", shown(a, R.id.tvCompass).text.toString())

        shown(a, R.id.tvCompass).performClick(); idle()
        val overlay = a.findViewById<View>(R.id.calOverlay)
        assertEquals(View.VISIBLE, overlay.visibility)
        // While the overlay is open, a magnetometer accuracy of LOW shows 50%.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mag)
            .setValues(floatArrayOf(0f, 0f, 0f)).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_LOW).build())
        idle()
        assertEquals("50%", a.findViewById<TextView>(R.id.tvCalPct).text.toString())
        // MEDIUM accuracy does not close the overlay at once; it hides within 1.3 s of looper
        // time.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mag)
            .setValues(floatArrayOf(0f, 0f, 0f)).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM).build())
        idle()
        assertEquals(View.VISIBLE, overlay.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))
        assertEquals(View.GONE, overlay.visibility)
    }

    /**
     * Two fingers centred at x = 300 move from a span of from to to pixels in ten steps. Every
     * event shares the down time t, and the second pointer's index is packed into the action with
     * ACTION_POINTER_INDEX_SHIFT.
     */
    private fun pinch(a: MainActivity, from: Float, to: Float) {
        val t = SystemClock.uptimeMillis()
        fun ev(action: Int, span: Float, n: Int): MotionEvent {
            val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(n) { MotionEvent.PointerCoords().apply { x = 300f + (if (it == 0) -span else span) / 2; y = 400f; pressure = 1f; size = 1f } }
            return MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        }
        a.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, from, 1))
        a.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), from, 2))
        for (k in 1..10) a.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, from + (to - from) * k / 10, 2))
        a.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), to, 2))
        a.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, to, 1))
        idle()
    }

    @Test
    fun pinchScalesEachPageApartWithinLimits() {
        val a = Host.main()
        a.findViewById<ViewPager2>(R.id.pager).setCurrentItem(1, false); idle()
        // Quadrupling the span on the page at index 1 stops at 130, the upper limit, and writes
        // only that page's key.
        pinch(a, 100f, 400f)
        assertEquals(130, prefs.getInt("ui_scale_dash_timer", 0))
        assertEquals(false, prefs.contains("ui_scale_dash_compass"))
        // Shrinking the span to a fifth stops at the lower limit of 60.
        pinch(a, 500f, 100f)
        assertEquals(60, prefs.getInt("ui_scale_dash_timer", 0))
        // An out-of-range stored value, here 500, is clamped to 130 when read.
        prefs.edit().putInt("ui_scale_dash_glide", 500).apply()
        assertEquals(130, a.pageScalePct(2))
    }

    @Test
    fun themeFollowsTheStoredChoice() {
        // Any value other than light or dark, such as other, falls back to following the system.
        for ((v, mode) in listOf("light" to AppCompatDelegate.MODE_NIGHT_NO, "dark" to AppCompatDelegate.MODE_NIGHT_YES,
                "system" to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, "other" to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)) {
            prefs.edit().putString("theme", v).apply()
            App.applyTheme(app)
            // The stored value is the failure message, so a failure names the case that broke.
            assertEquals(v, mode, AppCompatDelegate.getDefaultNightMode())
        }
    }
}
