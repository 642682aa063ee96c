package it.nwp.igclogger

import android.Manifest
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowSensor
import java.time.Duration

/** What the tests need of the host: the system's side of sensors, GPS, services and dialogs. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences("igc_prefs", Context.MODE_PRIVATE)
    val sensors: SensorManager get() = app.getSystemService(SensorManager::class.java)
    val location: LocationManager get() = app.getSystemService(LocationManager::class.java)

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A device with GPS on, location granted, optionally a barometer; settings already seen. */
    fun device(baro: Boolean = true): Sensor? {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(location).setLocationEnabled(true)
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        prefs.edit().putBoolean("first_run_done", true).putBoolean("battery_asked", true).apply()
        return if (baro) ShadowSensor.newInstance(Sensor.TYPE_PRESSURE).also { shadowOf(sensors).addSensor(it) } else null
    }

    fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    fun pressure(sensor: Sensor, hpa: Float, tNs: Long = SystemClock.elapsedRealtimeNanos()) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
            .setValues(floatArrayOf(hpa)).setTimestamp(tNs).build())
    }

    fun fix(lat: Double, lon: Double, alt: Double, timeMs: Long, speed: Float = 8f): Location =
        Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; altitude = alt; time = timeMs; accuracy = 4f
            this.speed = speed; bearing = 90f; extras = android.os.Bundle().apply { putInt("satellites", 9) }
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }

    /**
     * One GPS fix a second, as requested by the app. Robolectric gives an activity whose base
     * context is a configuration context (MainActivity's) a LocationManager of its own: the fix
     * goes to that one too.
     */
    fun gps(loc: Location, a: Context? = null) {
        idle(1000)
        loc.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        shadowOf(location).simulateLocation(loc)
        a?.getSystemService(LocationManager::class.java)?.takeIf { it !== location }?.let { shadowOf(it).simulateLocation(loc) }
        idle()
    }

    /** The text of a view on the dashboard page shown now (each page has its own copy of an id). */
    fun shown(a: MainActivity, id: Int): TextView {
        val page = a.supportFragmentManager.fragments.first { it.isResumed && it.view?.isShown == true && it.view!!.left == 0 }
        return page.requireView().findViewById(id)
    }

    fun visible(v: View) = v.visibility == View.VISIBLE

    /** Runs the main looper until [done] holds, while the app's worker threads do their part. */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** The leaf views of a dialog, and its text field. */
    fun views(d: AlertDialog): List<View> {
        fun walk(v: View): List<View> = if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { walk(v.getChildAt(it)) } else listOf(v)
        return walk(d.window!!.decorView)
    }
    fun edit(d: AlertDialog): android.widget.EditText = views(d).first { it is android.widget.EditText } as android.widget.EditText

    /** The viewer's track menu, opened: the titles of its items. */
    fun menu(v: MapUniActivity): List<String> {
        v.findViewById<View>(R.id.btnMenu).performClick(); idle()
        val m = ShadowPopupMenu.getLatestPopupMenu().menu
        return (0 until m.size()).map { m.getItem(it).title.toString() }
    }

    /** Picks the item titled [title] of the menu open now. */
    fun menuClick(title: String) {
        val pm = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until pm.menu.size()).map { pm.menu.getItem(it) }.first { it.title == title }
        shadowOf(pm).onMenuItemClickListener.onMenuItemClick(item); idle()
    }

    /** Start button → the service the dashboard asked for, started as the system does. */
    fun startLogging(a: MainActivity): ServiceController<IgcLoggerService> {
        shown(a, R.id.btnToggle).performClick(); idle()
        val intent = shadowOf(app).nextStartedService
        check(intent?.component?.className == IgcLoggerService::class.java.name) { "no service started" }
        return Robolectric.buildService(IgcLoggerService::class.java, intent).create().startCommand(0, 1)
            .also { idle(500) }
    }

    /** Stop button, confirm, and the system stops the service. */
    fun stopLogging(a: MainActivity, svc: ServiceController<IgcLoggerService>) {
        shown(a, R.id.btnToggle).performClick(); idle()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        check(shadowOf(app).nextStoppedService?.component?.className == IgcLoggerService::class.java.name)
        svc.destroy(); idle(600)
    }
}
