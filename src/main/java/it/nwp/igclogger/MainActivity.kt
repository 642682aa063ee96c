/*
 * Runs the flight dashboard. It reads the pressure sensor, the rotation-vector compass and GPS
 * fixes, and turns them into altitude, vario, speed, heading, glide ratio and landing margins.
 * These are written as values on DashViewModel for the pager's fragments to render, and the
 * fragments call back through DashHost for start/stop, share, landing and compass actions. Sensor,
 * GPS, GNSS and broadcast listeners are registered in onResume and removed in onPause. A
 * one-second handler loop refreshes the clock, timer and distance from IgcLoggerService's static
 * state. Landing target, saved landings, QNH, page, scale and display choices persist in the
 * "igc_prefs" SharedPreferences.
 */
package it.nwp.igclogger

import android.Manifest
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.viewpager2.widget.ViewPager2
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.launch

/**
 * Serves as the SensorEventListener for pressure, rotation-vector and magnetic-field events and as
 * the DashHost for the page fragments. No Handler is passed for sensors or the receiver, and
 * location updates are requested from the main thread, so all these callbacks and the mutable
 * fields below run on the main thread.
 */
class MainActivity : AppCompatActivity(), SensorEventListener, DashHost {

    /**
     * Assigned in onCreate. The pinch listener reads pager.currentItem to pick which page's scale
     * it edits.
     */
    private lateinit var pager: ViewPager2
    /**
     * Index of the visible page, restored from "dash_page" clamped to 0..2 and updated on every
     * page change. The GPS listener computes glide data only while it equals 2.
     */
    private var dashPage = 0

    /**
     * Shared with the dash fragments. Every displayed value is published here rather than written
     * to views, except the GPS warning text in the receiver.
     */
    internal val vm: DashViewModel by viewModels()

    // Sensors / compass state
    private var sensorManager: SensorManager? = null
    private var barometer: Sensor? = null
    private var rotationSensor: Sensor? = null
    private var magSensor: Sensor? = null
    /**
     * -1 means no magnetic-field accuracy has been reported yet. updateCalBar clamps it to 0, so
     * the calibration bar starts empty.
     */
    private var compassAccuracy = -1
    /**
     * Scratch buffers reused on every rotation event: the raw rotation matrix, the matrix remapped
     * to the screen rotation, and azimuth/pitch/roll in radians.
     */
    private val rotMat = FloatArray(9)
    private val remapMat = FloatArray(9)
    private val orientVals = FloatArray(3)

    // Vario + altitude
    private var qnhHpa = Baro.STD
    /**
     * Previous altitude sample and its timestamp in nanoseconds. NaN and 0 mean "no sample", so
     * the next pushAltitude call only seeds them. lastAltM is also the altitude used by glide,
     * landing capture and the map picker.
     */
    private var lastAltM = Double.NaN
    private var lastAltNs = 0L
    /**
     * Smoothed climb rate in m/s. Positive means rising.
     */
    private var varioMps = 0.0
    /**
     * Non-null only while idle vario sound is on. applyVarioSound creates and stops it, and
     * onPause always stops it.
     */
    private var beeper: VarioBeeper? = null

    // Last saved track, used by share / open
    private var lastShareUri: Uri? = null
    private var lastShareName: String? = null
    /**
     * Set once this activity instance has received ACTION_FINISHED. refreshUi shows the share
     * button and the last track name only after that, even if prefs already hold an earlier track.
     */
    private var generatedThisSession = false

    // Set when the user dismisses the saved-track notice.
    private var shareDismissed = false
    /**
     * True while the status line shows a saved track name. onStatusTap acts only in that state.
     */
    private var nameShown = false
    /**
     * Last live link offered. Repeated ACTION_LIVE broadcasts with the same URL do not open the
     * chooser again.
     */
    private var liveSharedUrl: String? = null

    private var dashScale = 100
    /**
     * Main-thread handler for the 1 s tick and for the delayed refreshUi and closeCalibration
     * calls.
     */
    private val uiTick = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself every 1000 ms. onResume removes any pending copy before posting, so only one
     * chain runs, and onPause removes it.
     */
    private val tickRunnable = object : Runnable {
        override fun run() {
            updateTimerClock()
            uiTick.postDelayed(this, 1000L)
        }
    }
    /**
     * Uses the device's default locale but a fixed 24-hour pattern.
     */
    private val clockFmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    // Glide/landing state
    private var lastGpsLat = Double.NaN
    /**
     * NaN until the first fix. Landing capture and the map picker test lastGpsLat for NaN to know
     * whether a fix exists.
     */
    private var lastGpsLon = Double.NaN
    private var lastGpsAlt = Double.NaN   // GPS altitude MSL, alternative to baro
    // Altitude shown: false = baro altitude (QNH), true = GPS altitude (MSL).
    private var altShowGps = false
    /**
     * Last pressure altitude, written only when a barometer exists. applyAltDisplay falls back to
     * it.
     */
    private var lastBaroAltDisp = Double.NaN


    // Manual landing capture state
    private var capturing = false
    /**
     * Running sums of fix coordinates and their count, averaged by accumulateLanding.
     */
    private var capLat = 0.0
    private var capLon = 0.0
    private var capN = 0

    // "Select on map"
    private var landBaroSnap = Double.NaN     // current altitude, captured when opening picker
    /**
     * Fallback reference elevation used by handleLandPick when the picker returns no takeoffElev.
     */
    private var landGpsAltSnap = Double.NaN

    // Sliding window for glide ratio (ts, lat, lon, alt)
    private val glBuf = ArrayList<DoubleArray>()

    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the Activity Result API requires. Results other than RESULT_OK are ignored.
     */
    private val landPickLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            if (res.resultCode == RESULT_OK) handleLandPick(res.data)
        }

    /**
     * Receives GPS fixes, at most one per 1000 ms as requested in startGps. Each fix drives
     * declination, speed, heading, cached position, landing capture, glide and, without a
     * barometer, altitude and vario.
     */
    private val gpsAltListener = object : LocationListener {
        override fun onLocationChanged(loc: Location) {
            // Declination is recomputed on each fix from position, altitude and current time.
            // onSensorChanged adds it to the magnetic azimuth to get true heading.
            magDeclination = GeomagneticField(
                loc.latitude.toFloat(), loc.longitude.toFloat(), loc.altitude.toFloat(),
                System.currentTimeMillis()
            ).declination

            // Speed m/s × 3.6 gives km/h, e.g. 10 m/s → "36". Heading follows only above 0.6 m/s
            // (about 2.2 km/h). Otherwise it is N/A. A bearing of 359.6° rounds to 360, and % 360
            // shows it as 0.
            vm.speed.value = if (loc.hasSpeed()) (loc.speed * 3.6).roundToInt().toString()
            else getString(R.string.alt_na)

            // Heading from GPS bearing, only while moving
            vm.heading.value = if (loc.hasBearing() && loc.speed > 0.6f)
                (loc.bearing.roundToInt() % 360).toString()
            else getString(R.string.alt_na)
            // Position is cached on every fix. Altitude is overwritten only when the fix carries
            // one, so the previous GPS altitude survives fixes without it.
            lastGpsLat = loc.latitude
            lastGpsLon = loc.longitude
            if (loc.hasAltitude()) lastGpsAlt = loc.altitude
            // While a landing capture runs, each fix is added to the average until five are
            // collected.
            if (capturing) accumulateLanding(loc)
            // glBuf is fed only while the glide page is visible. When it becomes visible again,
            // samples older than 15 s are trimmed on the first update.
            if (dashPage == 2) updateGlide(loc)
            // With a barometer, altitude and vario come from the pressure
            // sensor; GPS altitude is the fallback.
            if (barometer == null) {
                // GPS altitude and the fix's elapsed-realtime timestamp go through the same vario
                // filter as pressure readings.
                pushAltitude(loc.altitude, loc.elapsedRealtimeNanos)
                beeper?.setVario(varioMps.toFloat())
                renderAltVario(loc.altitude)
            } else if (altShowGps) {
                // With a barometer but GPS display chosen, refreshes the shown value on each fix,
                // since pressure events would otherwise only update it when they arrive.
                applyAltDisplay()
            }
        }

        // No-op override of the deprecated callback, required by older platform versions of
        // LocationListener.
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    /**
     * Only the fine-location grant decides. A denied notification permission still starts the
     * service, while a denied location shows a toast.
     */
    private val permLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true) startService()
            else Toast.makeText(this, getString(R.string.toast_perm), Toast.LENGTH_LONG).show()
        }

    /**
     * Registered only between onResume and onPause, so broadcasts sent while paused are missed.
     * refreshUi rebuilds the status from prefs when the activity returns.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            if (i == null) return
            when (i.action ?: return) {
                // Live recording progress: fix count, baro altitude and GPS count are formatted
                // into the status line.
                IgcLoggerService.ACTION_UPDATE -> {
                    val fixes = i.getIntExtra(IgcLoggerService.EXTRA_FIXES, 0)
                    // Int.MIN_VALUE marks "no baro value" and is shown with the baro_na string
                    // instead of a number.
                    val baro = i.getIntExtra(IgcLoggerService.EXTRA_BARO, Int.MIN_VALUE)
                    val gps = i.getIntExtra(IgcLoggerService.EXTRA_GPS, 0)
                    val baroTxt = if (baro == Int.MIN_VALUE) getString(R.string.baro_na) else "$baro m"
                    vm.statusText.value = getString(R.string.status_rec_detail, fixes, baroTxt, gps)
                    vm.statusVisible.value = true
                }
                // A finished track without a URI is ignored. A valid one resets the dismissal flag
                // so the new track's notice and share button appear.
                IgcLoggerService.ACTION_FINISHED -> {
                    val uriStr = i.getStringExtra(IgcLoggerService.EXTRA_URI) ?: return
                    val name = i.getStringExtra(IgcLoggerService.EXTRA_NAME)
                    generatedThisSession = true
                    shareDismissed = false
                    nameShown = true
                    lastShareUri = Uri.parse(uriStr); lastShareName = name
                    vm.shareVisible.value = true
                    vm.statusText.value = getString(R.string.status_saved, name)
                    vm.statusVisible.value = true
                }
                // Broadcasts without a URL are ignored. shareLiveLink drops repeats of the same
                // URL.
                IgcLoggerService.ACTION_LIVE -> {
                    val url = i.getStringExtra(IgcLoggerService.EXTRA_URI) ?: return
                    shareLiveLink(url)
                }
                // State 1 shows the frozen text, 2 the absent text, and any other value, including
                // a missing extra (0), hides the warning.
                IgcLoggerService.ACTION_GPS_STATE -> {
                    val tv = findViewById<TextView>(R.id.tvGpsWarn)
                    when (i.getIntExtra(IgcLoggerService.EXTRA_GPS_STATE, 0)) {
                        1 -> {
                            tv.text = getString(R.string.gps_frozen); tv.visibility = View.VISIBLE
                        }
                        2 -> {
                            tv.text = getString(R.string.gps_absent); tv.visibility = View.VISIBLE
                        }
                        else -> tv.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Clock, distance and timer are all derived here from IgcLoggerService's static fields each
     * second. Distance shows km with one decimal, e.g. 12345 m → "12.3". It shows N/A when not
     * recording.
     */
    private fun updateTimerClock() {
        vm.clock.value = clockFmt.format(Date())
        vm.distance.value = if (IgcLoggerService.isRunning)
            String.format(Locale.US, "%.1f", IgcLoggerService.distanceM / 1000.0)
        else getString(R.string.alt_na)
        // An unset start time (0) or no recording gives 0:00:00. For example, 3 725 000 ms → s =
        // 3725 → "1:02:05".
        val elapsed = if (IgcLoggerService.isRunning && IgcLoggerService.startedAtMillis > 0L)
            System.currentTimeMillis() - IgcLoggerService.startedAtMillis else 0L
        val s = elapsed / 1000
        vm.timer.value = String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60)
    }

    // ---- Pinch-to-scale text size (touch passthrough) ----
    private var pinchDetector: ScaleGestureDetector? = null

    /**
     * Pages 1 and 2 have their own keys. Every other index, including 0, shares the compass key.
     */
    private fun scaleKey(page: Int) = when (page) {
        1 -> "ui_scale_dash_timer"
        2 -> "ui_scale_dash_glide"
        else -> "ui_scale_dash_compass"
    }
    /**
     * Default 100. The clamp to 60..130 also applies to values stored outside that range.
     */
    override fun pageScalePct(page: Int): Int =
        getSharedPreferences("igc_prefs", MODE_PRIVATE).getInt(scaleKey(page), 100).coerceIn(60, 130)

    /**
     * At gesture start, acc is loaded from the stored value, so successive pinches compound.
     * During the gesture, each scale step multiplies it and clamps to 60..130. For example, 100 ×
     * 1.1 → 110, then × 1.05 → 115.5, stored as 115 because toInt truncates. The value is written
     * to prefs on every onScale event.
     */
    private fun initPinch() {
        pinchDetector = ScaleGestureDetector(this,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                private var acc = 100f
                override fun onScaleBegin(d: ScaleGestureDetector): Boolean {
                    acc = pageScalePct(pager.currentItem).toFloat(); return true
                }
                override fun onScale(d: ScaleGestureDetector): Boolean {
                    acc = (acc * d.scaleFactor).coerceIn(60f, 130f)
                    getSharedPreferences("igc_prefs", MODE_PRIVATE).edit()
                        .putInt(scaleKey(pager.currentItem), acc.toInt()).apply()
                    // Bumping the counter is the signal observers of scaleTick can use to reapply
                    // the percentage.
                    vm.scaleTick.value = vm.scaleTick.value + 1
                    return true
                }
            })
    }

    /**
     * The detector sees every touch before normal dispatch. Its result is ignored, so taps and
     * swipes still reach the pager and fragments.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        pinchDetector?.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * The active page's dot is opaque and the other two are dimmed to 0.3.
     */
    private fun updateNavDots(page: Int) {
        findViewById<View>(R.id.navDot0)?.alpha = if (page == 0) 1.0f else 0.3f
        findViewById<View>(R.id.navDot1)?.alpha = if (page == 1) 1.0f else 0.3f
        findViewById<View>(R.id.navDot2)?.alpha = if (page == 2) 1.0f else 0.3f
    }


    /**
     * Forces fontScale to 1.0 in this activity's configuration, so the system font-size setting
     * does not change text size here.
     */
    override fun attachBaseContext(newBase: Context) {
        val cfg = Configuration(newBase.resources.configuration)
        cfg.fontScale = 1.0f
        super.attachBaseContext(newBase.createConfigurationContext(cfg))
    }

    /**
     * Setup order matters: layout before findViewById, pager before initPinch (the pinch listener
     * reads pager), and sensor lookup before onResume registers them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the user has chosen no app locale, English is set. An explicit choice is never
        // overridden.
        if (AppCompatDelegate.getApplicationLocales().isEmpty) {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("en"))
        }
        dashPage = getSharedPreferences("igc_prefs", MODE_PRIVATE).getInt("dash_page", 0).coerceIn(0, 2)
        setContentView(R.layout.activity_dash)
        ThemeUtil.applySystemBars(this)
        TitleSizing.applyUniform(this, findViewById(R.id.tvTitle2))
        UpdateChecker.maybeCheckOnStartup(this)

        pager = findViewById(R.id.pager)
        pager.adapter = DashPagerAdapter(this)
        // Jumps to the restored page without animation.
        pager.setCurrentItem(dashPage, false)
        updateNavDots(dashPage)
        // Each page change updates the field, the view model, the dots and the stored "dash_page".
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                dashPage = position
                vm.currentPage.value = position
                updateNavDots(position)
                getSharedPreferences("igc_prefs", MODE_PRIVATE).edit().putInt("dash_page", dashPage).apply()
            }
        })
        initPinch()
        findViewById<View>(R.id.btnFiles2).setOnClickListener { openFiles() }
        findViewById<View>(R.id.btnSetup2).setOnClickListener { openSetup() }
        val tvSatBar = findViewById<TextView>(R.id.tvSat2)
        val tvStatusBar = findViewById<TextView>(R.id.tvStatus2)
        // Tap on status text dismisses the saved-track notice.
        tvStatusBar.setOnClickListener { onStatusTap() }
        // Observe vm.sat / vm.statusText / vm.statusVisible via lifecycle-aware collectors
        lifecycleScope.launch {
            // The collectors run only while the activity is at least STARTED. They are cancelled
            // on stop and restarted on the next start.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                collectStatusBars(this@MainActivity, tvSatBar, tvStatusBar)
            }
        }
        // Shows "0/0" satellites until the first GNSS status callback replaces it.
        vm.sat.value = getString(R.string.sat_label, 0, 0)  // immediate first value before first GNSS callback

        // Fills the landing summary from stored prefs before any fix arrives.
        showLandingInfo()

        // Sensors are looked up once here, and each may be null. onResume registers only the
        // non-null ones.
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        barometer = sensorManager?.getDefaultSensor(Sensor.TYPE_PRESSURE)
        altShowGps = getSharedPreferences("igc_prefs", Context.MODE_PRIVATE)
            .getBoolean("alt_show_gps", false)
        // Falls back to the geomagnetic rotation vector when no rotation-vector sensor exists.
        // onSensorChanged handles both types the same way.
        rotationSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
            ?: sensorManager?.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR)
        // Registered only for its accuracy reports. Its field values are not used for the heading.
        magSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

        // On the very first launch, the flag is stored before opening settings, so settings open
        // automatically only once.
        if (!getSharedPreferences("igc_prefs", Context.MODE_PRIVATE).getBoolean("first_run_done", false)) {
            getSharedPreferences("igc_prefs", Context.MODE_PRIVATE).edit().putBoolean("first_run_done", true).apply()
            startActivity(Intent(this, SettingsActivity::class.java))
        }
    }

    // ---- DashHost ----

    override fun onToggle() {
        // While recording, the toggle asks for confirmation before stopping. Otherwise it runs the
        // sensor checks and permission flow.
        if (IgcLoggerService.isRunning) confirmStop() else onStartPressed()
    }

    override fun openSetup() {
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    override fun openFiles() {
        startActivity(Intent(this, FilesActivity::class.java))
    }

    override fun onShare() { shareLast() }

    override fun onOpenLast() { openLast() }

    override fun onStatusTap() {
        // Dismiss the notice ONLY when a flight was saved and no logging is
        // active. Tapping at app open, with no track, stays disabled.
        if (nameShown && !IgcLoggerService.isRunning) {
            shareDismissed = true; refreshUi()
        }
    }

    override fun onLandGps() { startLandingCapture() }

    override fun onLandMap() { openLandMap() }

    override fun onLandList() { showSavedLandings() }

    override fun onCompassTap() { openCalibration() }

    override fun onCalClose() { closeCalibration() }

    /** Called when compass accuracy changes; refreshes the calibration overlay if shown. */
    private fun onCompassAccuracy() {
        // SENSOR_STATUS_ACCURACY_MEDIUM is 2, so MEDIUM or HIGH counts as calibrated. UNRELIABLE,
        // LOW and the initial -1 do not.
        vm.compassOk.value = compassAccuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
        if (vm.calVisible.value == true) updateCalBar()
    }

    /**
     * Mirrors onPause. It restarts the tick, re-registers the receiver, sensors and GPS, and
     * rereads QNH and sound settings so changes made in other screens take effect.
     */
    override fun onResume() {
        super.onResume()
        UpdateChecker.onResumed(this)
        updateTimerClock()
        // Removing before posting prevents two tick chains if onResume runs without a matching
        // onPause.
        uiTick.removeCallbacks(tickRunnable); uiTick.post(tickRunnable)
        val filter = IntentFilter().apply {
            addAction(IgcLoggerService.ACTION_UPDATE)
            addAction(IgcLoggerService.ACTION_FINISHED)
            addAction(IgcLoggerService.ACTION_LIVE)
            addAction(IgcLoggerService.ACTION_GPS_STATE)
        }
        // Not exported, the receiver gets only broadcasts from this app; below API 33 ContextCompat
        // guards it with the app's own signature permission, declared in the manifest.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // QNH in hPa is reread on each resume and defaults to Baro.STD. It affects every later
        // pressure-to-altitude conversion.
        val prefs = getSharedPreferences("igc_prefs", Context.MODE_PRIVATE)
        qnhHpa = prefs.getFloat("qnh", Baro.STD.toFloat()).toDouble()

        // The pressure sensor uses SENSOR_DELAY_NORMAL. The rotation sensor below uses the faster
        // SENSOR_DELAY_UI for a smoother compass.
        barometer?.let { sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
        // Does nothing without the fine-location permission, so the dashboard stays empty until
        // logging is started once and permission granted.
        startGps()


        rotationSensor?.let {
            sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
        magSensor?.let {
            sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }

        // refreshUi calls applyVarioSound and applyKeepScreenOn again at its end. Repeating them
        // is harmless, since both only act on a state change.
        applyVarioSound()
        applyKeepScreenOn()
        refreshUi()
    }

    /**
     * Idle beeping requires both "vario_sound" and "vario_when_idle" and no active recording. When
     * any of these fails, an existing beeper is stopped.
     */
    private fun applyVarioSound() {
        val prefs = getSharedPreferences("igc_prefs", MODE_PRIVATE)
        val want = prefs.getBoolean("vario_sound", false) &&
                prefs.getBoolean("vario_when_idle", false) && !IgcLoggerService.isRunning
        // The beeper is built once, with the stored rise/sink thresholds, delay, volume and
        // channel. Changed settings take effect after the next pause/resume, since onPause
        // discards it. The lambda gives it the current Do Not Disturb state.
        if (want && beeper == null) {
            // Start once; runs while idle
            val b = VarioBeeper(prefs.getFloat("vario_rise", 0.2f),
                prefs.getFloat("vario_sink", -2.0f),
                prefs.getFloat("vario_delay", 0.5f),
                prefs.getInt("vario_volume", 80),
                VarioBeeper.usageFor(prefs.getInt("vario_channel", 0))
            ) { dndActive() }
            b.start(); beeper = b
        } else if (!want && beeper != null) {
            beeper?.stop(); beeper = null
        }
    }

    /**
     * Releases everything onResume acquired. The service keeps logging independently of this
     * activity.
     */
    override fun onPause() {
        super.onPause()
        uiTick.removeCallbacks(tickRunnable)
        // unregisterReceiver throws if the receiver is not registered. That exception is
        // swallowed, as are LocationManager failures below.
        try { unregisterReceiver(receiver) } catch (_: Exception) {}
        sensorManager?.unregisterListener(this)
        try {
            val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            lm.removeUpdates(gpsAltListener)
            lm.unregisterGnssStatusCallback(gnssCallback)
        } catch (_: Exception) {}
        beeper?.stop(); beeper = null
        // Resetting the vario state makes the first reading after resume only seed lastAltM
        // instead of being differenced against a stale sample.
        lastAltM = Double.NaN; lastAltNs = 0L; varioMps = 0.0
    }

    /** True if the device can produce GPS fixes at all (hardware + provider). */
    private fun hasGpsHardware(): Boolean {
        // Either the GPS system feature or a listed GPS provider is enough.
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS) ||
               lm.allProviders.contains(LocationManager.GPS_PROVIDER)
    }

    /** True if the GPS provider is enabled at system level. */
    private fun gpsEnabled(): Boolean =
        try { (getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .isProviderEnabled(LocationManager.GPS_PROVIDER) } catch (_: Exception) { false }

    /**
     * Queries SensorManager again instead of using the cached barometer field, so it does not
     * depend on onCreate having run.
     */
    private fun hasBarometer(): Boolean =
        (getSystemService(Context.SENSOR_SERVICE) as SensorManager).getDefaultSensor(Sensor.TYPE_PRESSURE) != null

    /**
     * Rebuilds recording state, share visibility and the status line from
     * IgcLoggerService.isRunning and the stored last track. It is called on resume, after
     * start/stop and after a notice is dismissed.
     */
    private fun refreshUi() {
        // State is published through DashViewModel and rendered by the dash fragments.
        vm.recording.value = IgcLoggerService.isRunning
        // While recording, the saved-track name is hidden, so tapping the status does nothing
        // until logging stops.
        if (IgcLoggerService.isRunning) {
            // Logging in progress: hide share, show the waiting status.
            nameShown = false
            vm.shareVisible.value = false
            vm.statusText.value = getString(R.string.notif_waiting)
            vm.statusVisible.value = true
        } else {
            val sp = getSharedPreferences("igc_prefs", MODE_PRIVATE)
            val lastUri = sp.getString("lastUri", null)
            val lastName = sp.getString("lastName", null)
            // Once a track was generated in this session, take the share
            // target from the stored last track.
            if (generatedThisSession && lastUri != null) {
                // Stored "lastUri"/"lastName" replace what ACTION_FINISHED delivered, so share and
                // open use the persisted track.
                lastShareUri = Uri.parse(lastUri); lastShareName = lastName
            }
            // The share button needs a track generated this session, a stored URI and no
            // dismissal.
            vm.shareVisible.value = generatedThisSession && lastUri != null && !shareDismissed
            // A missing GPS wins over GPS switched off. Either warning replaces the saved-track
            // text.
            val warning = when {
                !hasGpsHardware() -> getString(R.string.sensor_no_gps)
                !gpsEnabled()     -> getString(R.string.sensor_gps_off)
                else              -> null  // baro absent is degraded mode, not blocking
            }
            // Name shown only after saving, until the user dismisses it.
            val saved = generatedThisSession && lastName != null && !shareDismissed
            // When a warning is shown, nameShown is false, so a tap cannot dismiss a name that is
            // not on screen.
            nameShown = (warning == null) && saved
            // With no warning and no saved name, the text is empty and the status line is hidden.
            val text = warning ?: if (saved) getString(R.string.status_last, lastName) else null
            vm.statusText.value = text ?: ""
            vm.statusVisible.value = (text != null)
        }
        applyVarioSound()
        applyKeepScreenOn()
    }

    private fun applyKeepScreenOn() {
        // The screen stays on only while recording. The flag is cleared otherwise.
        if (IgcLoggerService.isRunning) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * The checks run in order: no GPS hardware stops with a dialog, GPS off offers location
     * settings, and a missing barometer only warns before continuing.
     */
    private fun onStartPressed() {
        if (!hasGpsHardware()) {
            AlertDialog.Builder(this).setTitle(R.string.sensors_title)
                .setMessage(R.string.sensor_no_gps).setPositiveButton(android.R.string.ok, null).show()
            return
        }
        if (!gpsEnabled()) {
            AlertDialog.Builder(this).setTitle(R.string.sensors_title).setMessage(R.string.sensor_gps_off)
                .setPositiveButton(R.string.action_open_settings) { _, _ ->
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }
                .setNegativeButton(R.string.action_cancel, null).show()
            return
        }
        // A missing barometer only shows a toast and logging still starts, matching the degraded
        // mode in refreshUi.
        if (!hasBarometer()) Toast.makeText(this, R.string.sensor_no_baro, Toast.LENGTH_LONG).show()
        requestAndStart()
    }

    private fun confirmStop() {
        AlertDialog.Builder(this)
            .setTitle(R.string.confirm_stop_title)
            .setMessage(R.string.confirm_stop_msg)
            .setPositiveButton(R.string.action_stop_confirm) { _, _ -> stopServiceLogging() }
            .setNegativeButton(R.string.action_cancel, null).show()
    }

    /**
     * Fine location is always needed. POST_NOTIFICATIONS is added from API 33. Only permissions
     * not yet granted are requested, and if none are missing the service starts directly.
     */
    private fun requestAndStart() {
        val needed = buildList<String> {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        }.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        // The launcher callback starts the service only if fine location was granted.
        if (needed.isEmpty()) startService() else permLauncher.launch(needed.toTypedArray())
    }

    private fun startService() {
        // Started as a foreground service.
        ContextCompat.startForegroundService(this, Intent(this, IgcLoggerService::class.java))
        // refreshUi runs 400 ms after the start request instead of in the same call, since it
        // reads IgcLoggerService.isRunning.
        uiTick.postDelayed({ refreshUi() }, 400); askBatteryIfNeeded()
    }

    /**
     * Shows the dialog at most once per install. "battery_asked" is stored before showing, so
     * "later" also counts as asked. Nothing is shown if the app is already exempt.
     */
    private fun askBatteryIfNeeded() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        if (pm.isIgnoringBatteryOptimizations(packageName)) return
        val sp = getSharedPreferences("igc_prefs", MODE_PRIVATE)
        if (sp.getBoolean("battery_asked", false)) return
        sp.edit().putBoolean("battery_asked", true).apply()
        AlertDialog.Builder(this).setTitle(R.string.battery_title).setMessage(R.string.battery_msg)
            .setPositiveButton(R.string.battery_ok) { _, _ ->
                try {
                    // Asks directly for this package's exemption. If that intent fails, it opens
                    // the general battery-optimization list, and a failure there is ignored.
                    startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:$packageName")))
                } catch (_: Exception) { try { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) } catch (_: Exception) {} }
            }
            .setNegativeButton(R.string.battery_later, null).show()
    }

    private fun stopServiceLogging() {
        // As with starting, the UI refresh waits 500 ms after the stop request.
        stopService(Intent(this, IgcLoggerService::class.java)); uiTick.postDelayed({ refreshUi() }, 500)
    }

    /**
     * Does nothing until a track URI is known. shareableCopy's result is preferred, and the
     * original URI is used when it returns null.
     */
    private fun shareLast() {
        val uri = lastShareUri ?: return
        val name = lastShareName ?: "track.igc"
        val shareUri = IgcExporter.shareableCopy(this, uri, name) ?: uri
        val send = Intent(Intent.ACTION_SEND).apply { type = "application/octet-stream"
            // The read-grant flag lets the receiving app open the content URI.
            putExtra(Intent.EXTRA_STREAM, shareUri); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        startActivity(Intent.createChooser(send, getString(R.string.chooser_share)))
    }

    /**
     * Opens the map for the last track. "path" is added only when a file with that name exists in
     * Storage.tracksDir, otherwise the map gets only the URI and name.
     */
    private fun openLast() {
        val uri = lastShareUri ?: return
        val name = lastShareName ?: "track.igc"
        val intent = Intent(this, MapUniActivity::class.java)
            .putExtra("uri", uri.toString())
            .putExtra("name", name)
        File(Storage.tracksDir(this), name).takeIf { it.exists() }
            ?.let { intent.putExtra("path", it.absolutePath) }
        startActivity(intent)
    }

    /**
     * Each distinct URL opens the share chooser once. Failures to start it are ignored.
     */
    private fun shareLiveLink(url: String) {
        if (url == liveSharedUrl) return
        liveSharedUrl = url
        try {
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, getString(R.string.live_share_text, url))
                // NEW_TASK lets the chooser start even though it is triggered from a broadcast
                // callback.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(Intent.createChooser(send, getString(R.string.live_share_title)))
        } catch (_: Exception) { }
    }

    // ---- Compass / calibration (wired to fragments via DashViewModel) ----

    private var calDone = false
    /**
     * Stays 0 until the first GPS fix, so the compass shows magnetic heading until then.
     */
    private var magDeclination = 0f  // degrees: magnetic → true, updated from GPS

    /**
     * Pressure events update altitude and vario, rotation events the heading, and magnetic-field
     * events only the accuracy state.
     */
    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            // Accuracy is taken from each event, as well as from onAccuracyChanged.
            // onCompassAccuracy runs only when the value changes.
            Sensor.TYPE_MAGNETIC_FIELD -> {
                if (event.accuracy != compassAccuracy) {
                    compassAccuracy = event.accuracy
                    onCompassAccuracy()
                }
            }

            Sensor.TYPE_PRESSURE -> {
                // Pressure in hPa is converted with the current QNH. It then goes through the same
                // vario filter, beeper and display path as GPS altitude without a barometer.
                val altM = Baro.altitudeM(event.values[0], qnhHpa)
                pushAltitude(altM, event.timestamp)
                beeper?.setVario(varioMps.toFloat())
                renderAltVario(altM)
            }

            Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR -> {
                // Rotation events are turned into a heading in three steps: vector to rotation
                // matrix, remap to the screen orientation, then getOrientation for the azimuth.
                SensorManager.getRotationMatrixFromVector(rotMat, event.values)
                // Remap to the current screen rotation
                val rotation = if (Build.VERSION.SDK_INT >= 30) display?.rotation
                               ?: android.view.Surface.ROTATION_0
                               else @Suppress("DEPRECATION") windowManager.defaultDisplay.rotation
                // Axis pairs per display rotation, so the azimuth follows the top of the screen
                // rather than the device's natural orientation.
                val (ax, ay) = when (rotation) {
                    android.view.Surface.ROTATION_90 -> SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X
                    android.view.Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y
                    android.view.Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X
                    else -> SensorManager.AXIS_X to SensorManager.AXIS_Y
                }
                SensorManager.remapCoordinateSystem(rotMat, ax, ay, remapMat)
                SensorManager.getOrientation(remapMat, orientVals)
                // orientVals[0] is the azimuth in radians in -π..π. Adding the declination and
                // wrapping twice maps it into 0..360. For example, -170° + 3° = -167, then % 360 =
                // -167, + 360 = 193, % 360 = 193.
                val rawAzimuth = Math.toDegrees(orientVals[0].toDouble()).toFloat()
                // Correct magnetic→true using last known declination
                val azimuth = ((rawAzimuth + magDeclination) % 360f + 360f) % 360f
                vm.azimuth.value = azimuth
                // Zero-padded to three digits: 7.4 → "007°", and 359.6 → 360 % 360 → "000°".
                vm.compassText.value = String.format(Locale.US, "%03d\u00b0", azimuth.roundToInt() % 360)
            }
            // Any other sensor type does not affect the compass
        }
    }

    /**
     * Changes reported here for the magnetic sensor go through the same path as event accuracy.
     * Other sensors' accuracy is ignored.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        if (sensor?.type == Sensor.TYPE_MAGNETIC_FIELD && accuracy != compassAccuracy) {
            compassAccuracy = accuracy
            onCompassAccuracy()
        }
    }

    /**
     * Resetting calDone lets each opening of the overlay auto-close once when calibration is
     * reached.
     */
    private fun openCalibration() {
        calDone = false
        updateCalBar()
        vm.calVisible.value = true
    }

    private fun closeCalibration() { vm.calVisible.value = false }

    /**
     * Accuracy 0..3 maps to progress 0/50/80/100. For example, LOW (1) → 50, and the initial -1 is
     * clamped to 0 → 0.
     */
    private fun updateCalBar() {
        val level = compassAccuracy.coerceIn(0, 3)
        vm.calProgress.value = intArrayOf(0, 50, 80, 100)[level]
        if (level >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
            vm.calInstr.value = getString(R.string.cmp_cal_done)
            // On reaching MEDIUM, the overlay closes after 1200 ms, scheduled only once per
            // opening even if more accuracy reports arrive.
            if (!calDone) {
                calDone = true; uiTick.postDelayed({ closeCalibration() }, 1200) }
        } else vm.calInstr.value = getString(R.string.cmp_cal_instr)
    }

    /**
     * Exponential smoothing with a 1 s time constant. Sample gaps of 0.02 s or less, 5 s or more,
     * or backwards time only rebase the previous sample without changing varioMps.
     */
    private fun pushAltitude(altM: Double, tsNs: Long) {
        if (!lastAltM.isNaN() && lastAltNs != 0L) {
            val dt = (tsNs - lastAltNs) / 1e9
            if (dt > 0.02 && dt < 5.0) {
                val inst = (altM - lastAltM) / dt
                // a = 1 - e^(-dt). For example, dt = 1 s gives a ≈ 0.632, so with altitude rising
                // 100 → 101 m (inst 1 m/s) a vario of 0 moves to about 0.63. A shorter dt of 0.1 s
                // gives a ≈ 0.095.
                val a = 1.0 - kotlin.math.exp(-dt / 1.0)
                varioMps += (inst - varioMps) * a
            }
        }
        lastAltM = altM; lastAltNs = tsNs
    }

    /**
     * Returns true for the priority-only, alarms-only and total-silence filters. "All" or unknown
     * filters, and any exception, give false.
     */
    private fun dndActive(): Boolean = try {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        when (nm.currentInterruptionFilter) {
            NotificationManager.INTERRUPTION_FILTER_PRIORITY,
            NotificationManager.INTERRUPTION_FILTER_ALARMS,
            NotificationManager.INTERRUPTION_FILTER_NONE -> true
            else -> false
        }
    } catch (_: Exception) { false }



    /**
     * Great-circle distance in metres on a 6371 km sphere. min(1.0, …) keeps rounding from pushing
     * asin out of its domain.
     */
    private fun haversine(la1: Double, lo1: Double, la2: Double, lo2: Double): Double {
        val R = 6.371e6
        val dLa = Math.toRadians(la2 - la1); val dLo = Math.toRadians(lo2 - lo1)
        val a = sin(dLa / 2).pow(2) +
                cos(Math.toRadians(la1)) * cos(Math.toRadians(la2)) * sin(dLo / 2).pow(2)
        return 2 * R * asin(min(1.0, sqrt(a)))
    }

    /**
     * Keeps a 15 s buffer of (time s, lat, lon, altitude) samples and computes glide ratio over
     * the last 10 s. It then derives distance, height difference and arrival margins to the stored
     * landing point.
     */
    private fun updateGlide(loc: Location) {
        val nowS = System.currentTimeMillis() / 1000.0
        val alt = lastAltM
        if (!alt.isNaN()) {
            // Samples are added only once an altitude exists. Without one the buffer stops
            // growing, but the window below is still evaluated.
            glBuf.add(doubleArrayOf(nowS, loc.latitude, loc.longitude, alt))
            while (glBuf.isNotEmpty() && nowS - glBuf[0][0] > 15.0) glBuf.removeAt(0)
        }

        val naStr = getString(R.string.alt_na)
        var eff = Double.POSITIVE_INFINITY
        // Only samples from the last 10 s count, and fewer than two show N/A.
        val win = glBuf.filter { it[0] >= nowS - 10.0 }
        if (win.size >= 2) {
            var horiz = 0.0
            // Distance is the path length along consecutive samples, not the straight line, so
            // turning reduces the ratio.
            for (k in 1 until win.size) horiz += haversine(
                win[k-1][1], win[k-1][2], win[k][1], win[k][2])
            val drop = win.first()[3] - win.last()[3]
            // For example, 400 m flown while dropping 40 m gives 10.0. A drop of 2 m or less,
            // including climbing, gives infinity and is shown as "∞".
            eff = if (drop > 2.0) horiz / drop else Double.POSITIVE_INFINITY  // drop ≤ 2 m → glide infinite
        }
        val effOk = !eff.isInfinite() && !eff.isNaN() && eff > 0.0
        vm.eff.value = when {
            win.size < 2 -> naStr
            effOk        -> String.format(Locale.US, "%.1f", eff)
            else         -> "∞"
        }

        val sp = getSharedPreferences("igc_prefs", Context.MODE_PRIVATE)
        // Without a stored landing point, the landing fields show N/A or neutral values and the
        // margins are cleared.
        if (!sp.contains("land_lat")) {
            vm.distLand.value = naStr; vm.deltaH.value = naStr; vm.margin.value = naStr
            vm.marginColor.value = 0xFFE6EDF6.toInt(); vm.marginH.value = ""
            return
        }
        // Stored as floats, so coordinates carry float precision.
        val landLat = sp.getFloat("land_lat", 0f).toDouble()
        val landLon = sp.getFloat("land_lon", 0f).toDouble()
        val landAlt = sp.getFloat("land_alt", 0f).toDouble()

        val dist = haversine(loc.latitude, loc.longitude, landLat, landLon)
        // dh is NaN when no altitude is known. The display and margins below check alt for that
        // case.
        val dh = alt - landAlt

        // 1000 m or more is shown in km with one decimal (1234 → "1.2 km"), anything below as
        // whole metres (850 → "850 m").
        vm.distLand.value = if (dist >= 1000)
            String.format(Locale.US, "%.1f km", dist / 1000)
        else String.format(Locale.US, "%d m", dist.roundToInt())

        vm.deltaH.value = if (!alt.isNaN()) String.format(Locale.US, "%d m", dh.roundToInt()) else naStr

        if (effOk && !alt.isNaN()) {
            // For example, dh 300 m, distance 2000 m and glide 10 give a height margin of 300 -
            // 2000/10 = +100 m and a distance margin of 10 × 300 - 2000 = +1000 m. Each sign picks
            // between two colors.
            val marginAlt = dh - dist / eff
            val marginHoriz = eff * dh - dist
            vm.margin.value = String.format(Locale.US, "%+d m", marginAlt.roundToInt())
            vm.marginColor.value = if (marginAlt >= 0) 0xFF33B36B.toInt() else 0xFFE0604D.toInt()
            vm.marginH.value = String.format(Locale.US, "%+d m", marginHoriz.roundToInt())
            vm.marginHColor.value = if (marginHoriz >= 0) 0xFF33B36B.toInt() else 0xFFE0604D.toInt()
        } else {
            vm.margin.value = "\u2014"
            vm.marginColor.value = 0xFFE6EDF6.toInt()
            vm.marginH.value = ""
        }
    }

    /**
     * Ignored while a capture runs. It needs at least one GPS fix seen, otherwise it shows a wait
     * toast.
     */
    private fun startLandingCapture() {
        if (capturing) return
        if (lastGpsLat.isNaN()) {
            Toast.makeText(this, R.string.land_wait_gps, Toast.LENGTH_SHORT).show()
            return
        }
        // The sums and count are reset, and the next fixes are averaged by accumulateLanding.
        capturing = true; capN = 0; capLat = 0.0; capLon = 0.0
        Toast.makeText(this, R.string.land_capturing, Toast.LENGTH_SHORT).show()
    }

    /**
     * Each fix adds to the sums. After five fixes, about five seconds at the requested interval,
     * capturing stops and the mean is saved.
     */
    private fun accumulateLanding(loc: Location) {
        capLat += loc.latitude; capLon += loc.longitude; capN++
        if (capN >= 5) {
            // Mean of the five positions. The altitude is the current lastAltM, stored as 0.0 if
            // none is known.
            val la = capLat / capN; val lo = capLon / capN
            val alt = lastAltM; capturing = false
            saveLanding(la, lo, if (alt.isNaN()) 0.0 else alt, askName = true)
        }
    }

    /**
     * Presence of "land_lat" alone decides whether a landing exists. The summary shows the stored
     * altitude rounded to whole metres.
     */
    private fun showLandingInfo() {
        val sp = getSharedPreferences("igc_prefs", Context.MODE_PRIVATE)
        vm.landInfo.value = if (!sp.contains("land_lat")) getString(R.string.land_none)
        else getString(R.string.land_set, sp.getFloat("land_alt", 0f).roundToInt())
    }

    /**
     * Centres the picker on the stored landing if any, else on the last fix. With neither, it
     * shows a wait toast.
     */
    private fun openLandMap() {
        val sp = getSharedPreferences("igc_prefs", Context.MODE_PRIVATE)
        when {
            sp.contains("land_lat") ->
                launchLandPick(sp.getFloat("land_lat", 0f).toDouble(),
                               sp.getFloat("land_lon", 0f).toDouble())
            !lastGpsLat.isNaN() -> launchLandPick(lastGpsLat, lastGpsLon)
            else -> Toast.makeText(this, R.string.land_wait_gps, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Altitudes are snapshotted when the picker opens, so the result is combined with the values
     * of that moment. The current fix is passed as "tlat"/"tlon".
     */
    private fun launchLandPick(centerLat: Double, centerLon: Double) {
        landBaroSnap = lastAltM; landGpsAltSnap = lastGpsAlt   // current values only
        val i = Intent(this, LandPickActivity::class.java)
            .putExtra("lat", centerLat)
            .putExtra("lon", centerLon)
            .putExtra("tlat", lastGpsLat)
            .putExtra("tlon", lastGpsLon)
        landPickLauncher.launch(i)
    }

    /**
     * Needs valid coordinates. The stored altitude is the landing elevation shifted by the offset
     * between the snapshotted altitude and the reference elevation: takeoffElev, or the GPS
     * altitude snapshot when it is missing.
     */
    private fun handleLandPick(data: Intent?) {
        data ?: return
        val lat = data.getDoubleExtra("lat", Double.NaN)
        val lon = data.getDoubleExtra("lon", Double.NaN)
        if (lat.isNaN() || lon.isNaN()) return
        val landElev = data.getDoubleExtra("landElev", Double.NaN)
        val takeElevTile = data.getDoubleExtra("takeoffElev", Double.NaN)
        val pilotBaro = landBaroSnap
        val takeElev = if (takeElevTile.isNaN()) landGpsAltSnap else takeElevTile
        if (pilotBaro.isNaN() || takeElev.isNaN()) {
            Toast.makeText(this, R.string.land_wait_gps, Toast.LENGTH_LONG).show(); return
        }
        // For example, snapshot 1500 m and reference 1480 m give a delta of 20. A landing
        // elevation of 600 m is then stored as 620. Without landElev, the user types the elevation
        // and the same delta is added.
        val delta = pilotBaro - takeElev
        if (!landElev.isNaN()) saveLanding(lat, lon, landElev + delta, askName = true)
        else promptManualAlt { asl -> saveLanding(lat, lon, asl + delta, askName = true) }
    }

    /**
     * Accepts decimals with a comma or a dot ("612,5" → 612.5). Text that does not parse closes
     * the dialog without calling onOk.
     */
    private fun promptManualAlt(onOk: (Double) -> Unit) {
        val et = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
            hint = getString(R.string.land_alt_hint)
        }
        AlertDialog.Builder(this).setTitle(R.string.land_alt_title).setView(et)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                et.text.toString().replace(',', '.').toDoubleOrNull()?.let(onOk)
            }.setNegativeButton(android.R.string.cancel, null).show()
    }

    /**
     * Overwrites the single current landing target, refreshes its summary, and optionally offers
     * to store it under a name. Picking from the saved list passes false, so no name prompt
     * appears.
     */
    private fun saveLanding(lat: Double, lon: Double, altBaro: Double, askName: Boolean = false) {
        getSharedPreferences("igc_prefs", Context.MODE_PRIVATE).edit()
            .putFloat("land_lat", lat.toFloat())
            .putFloat("land_lon", lon.toFloat())
            .putFloat("land_alt", altBaro.toFloat()).apply()
        showLandingInfo()
        Toast.makeText(this, R.string.land_ok, Toast.LENGTH_SHORT).show()
        if (askName) promptSaveNamed(lat, lon, altBaro)
    }

    /**
     * Saved landings are a JSON array under "saved_landings". Unparseable data gives an empty
     * array.
     */
    private fun loadSavedLandings(): org.json.JSONArray = try {
        org.json.JSONArray(getSharedPreferences("igc_prefs", MODE_PRIVATE).getString("saved_landings", "[]"))
    } catch (_: Exception) { org.json.JSONArray() }

    /**
     * Rebuilds the array without entries whose name matches ignoring case, then appends the new
     * one. "Field" thus replaces "field" and moves it to the end. Keys are n, la, lo, e.
     */
    private fun addSavedLanding(name: String, lat: Double, lon: Double, alt: Double) {
        val arr = loadSavedLandings()
        val out = org.json.JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (!o.optString("n").equals(name, ignoreCase = true)) out.put(o)  // replace if same name
        }
        out.put(org.json.JSONObject().put("n", name).put("la", lat).put("lo", lon).put("e", alt))
        getSharedPreferences("igc_prefs", MODE_PRIVATE).edit().putString("saved_landings", out.toString()).apply()
    }

    /**
     * Names are trimmed, and an empty name saves nothing.
     */
    private fun promptSaveNamed(lat: Double, lon: Double, alt: Double) {
        val et = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            hint = getString(R.string.land_name_hint)
        }
        AlertDialog.Builder(this).setTitle(R.string.land_name_title).setView(et)
            .setPositiveButton(R.string.land_name_save) { _, _ ->
                val name = et.text.toString().trim()
                if (name.isNotEmpty()) {
                    addSavedLanding(name, lat, lon, alt)
                    Toast.makeText(this, R.string.land_name_done, Toast.LENGTH_SHORT).show()
                }
            }.setNegativeButton(android.R.string.cancel, null).show()
    }

    /**
     * An empty list shows a toast. Tapping a name makes that entry the current landing target, and
     * the neutral button opens the delete list.
     */
    private fun showSavedLandings() {
        val arr = loadSavedLandings()
        if (arr.length() == 0) { Toast.makeText(this, R.string.land_list_empty, Toast.LENGTH_SHORT).show(); return }
        val names = Array(arr.length()) { arr.optJSONObject(it)?.optString("n") ?: "?" }
        AlertDialog.Builder(this).setTitle(R.string.land_list_title)
            .setItems(names) { _, w ->
                arr.optJSONObject(w)?.let { saveLanding(it.optDouble("la"), it.optDouble("lo"), it.optDouble("e")) }
            }
            .setNeutralButton(R.string.land_list_manage) { _, _ -> manageSavedLandings() }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    /**
     * Tapping a name deletes that index from the array read when the dialog opened and writes the
     * rest back.
     */
    private fun manageSavedLandings() {
        val arr = loadSavedLandings()
        if (arr.length() == 0) return
        val names = Array(arr.length()) { arr.optJSONObject(it)?.optString("n") ?: "?" }
        AlertDialog.Builder(this).setTitle(R.string.land_del_title)
            .setItems(names) { _, w ->
                val out = org.json.JSONArray()
                for (i in 0 until arr.length()) if (i != w) out.put(arr.get(i))
                getSharedPreferences("igc_prefs", MODE_PRIVATE).edit().putString("saved_landings", out.toString()).apply()
                Toast.makeText(this, R.string.land_del_done, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    // Renders altitude + standalone vario (called on each fix/reading).
    private fun renderAltVario(altM: Double) {
        // With a barometer, remember the pressure altitude for display.
        if (barometer != null) lastBaroAltDisp = altM
        // applyAltDisplay chooses between the stored pressure altitude and GPS altitude.
        applyAltDisplay()
        // Values under 0.05 m/s in magnitude are shown as "+0.0", avoiding outputs like "-0.0" for
        // -0.03.
        val v = if (kotlin.math.abs(varioMps) < 0.05) 0.0 else varioMps
        vm.vario.value = String.format(Locale.US, "%+.1f", v)
    }

    /** Updates the altitude value according to the current source
     *  (baro by default, GPS on toggle). */
    private fun applyAltDisplay() {
        // Baro is preferred when a barometer exists, unless GPS display is chosen and a GPS
        // altitude is known. With GPS chosen but no GPS value yet, baro is still shown.
        val useBaro = barometer != null && !(altShowGps && !lastGpsAlt.isNaN())
        // Fallback order: the preferred baro value, then GPS altitude, then leave the display
        // unchanged if neither exists, otherwise baro.
        val (value, srcRes) = when {
            useBaro && !lastBaroAltDisp.isNaN() -> lastBaroAltDisp to R.string.src_baro
            !lastGpsAlt.isNaN() -> lastGpsAlt to R.string.src_gps
            lastBaroAltDisp.isNaN() -> return
            else -> lastBaroAltDisp to R.string.src_baro
        }
        vm.alt.value = value.roundToInt().toString()
        // The description names the source actually shown, which may differ from the stored choice
        // when one value is missing.
        vm.altDesc.value = getString(R.string.desc_alt) + " · " + getString(srcRes)
    }

    /** Tap on the ALT card (barometer present): toggles between baro
     *  altitude (default) and GPS MSL. Without a barometer there is no
     *  toggle; GPS altitude is shown. */
    fun toggleAltSource() {
        // Without a barometer there is nothing to toggle. Otherwise the choice flips, persists as
        // "alt_show_gps" and redraws.
        if (barometer == null) return
        altShowGps = !altShowGps
        getSharedPreferences("igc_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("alt_show_gps", altShowGps).apply()
        applyAltDisplay()
    }

    /**
     * Counts satellites used in the fix against all reported. For example, 8 of 23 gives "8/23"
     * via the sat_label string.
     */
    private val gnssCallback = object : GnssStatus.Callback() {
        override fun onSatelliteStatusChanged(status: GnssStatus) {
            val total = status.satelliteCount
            var used = 0
            for (i in 0 until total) if (status.usedInFix(i)) used++
            vm.sat.value = getString(R.string.sat_label, used, total)
        }
    }

    /**
     * Returns silently without fine-location permission. The lint suppression relies on that
     * check.
     */
    @android.annotation.SuppressLint("MissingPermission")
    private fun startGps() {
        // Runtime check before LocationManager call (lint MissingPermission)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return
        try {
            val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // GPS provider only: at most one fix per 1000 ms with no minimum distance.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, gpsAltListener)
            // The explicit main-looper handler keeps GNSS callbacks on the main thread with the
            // other UI state.
            lm.registerGnssStatusCallback(gnssCallback, Handler(Looper.getMainLooper()))
        } catch (_: Exception) {}
    }
}
