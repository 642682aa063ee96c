/*
 * Runs a foreground service that records a flight from GPS fixes and the pressure sensor into an
 * IGC track, with optional live tracking, a vario beeper and a raw sensor CSV. onStartCommand
 * calls startLogging, which loads settings, creates the writer, takes a wake lock, registers the
 * sensors and then asks for GPS updates. onLocationChanged writes each new fix, adds to the
 * distance, feeds the live tracker, refreshes the notification and broadcasts progress.
 * onSensorChanged keeps the latest pressure and drives the beeper. stopLogging undoes all of this
 * and archives the track and raw log; the companion's volatile fields expose the session state to
 * other components.
 */
package it.nwp.igclogger

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

class IgcLoggerService : Service(), LocationListener, SensorEventListener {

    /**
     * Broadcast actions and extra keys for the app's receivers, plus volatile session state that
     * other threads can read without binding to the service.
     */
    companion object {
        const val ACTION_UPDATE = "it.nwp.igclogger.UPDATE"
        const val ACTION_FINISHED = "it.nwp.igclogger.FINISHED"
        const val ACTION_LIVE = "it.nwp.igclogger.LIVE"
        const val EXTRA_URI = "uri"
        const val EXTRA_NAME = "name"
        const val EXTRA_FIXES = "fixes"
        const val EXTRA_BARO = "baro" // integer, Integer.MIN_VALUE = n/d
        const val EXTRA_GPS = "gps"
        const val ACTION_GPS_STATE = "it.nwp.igclogger.GPS_STATE"
        const val EXTRA_GPS_STATE = "gpsstate" // 0=segnale buono, 1=ghiacciato, 2=assente
        const val EXTRA_DIST = "dist"
        /**
         * Guards startLogging and stopLogging so that repeated start commands or a second stop do
         * nothing; updateNotification also checks it so a late fix cannot re-post the notification
         * after a stop.
         */
        @Volatile var isRunning: Boolean = false
        @Volatile var startedAtMillis: Long = 0L
        /**
         * Reset to zero at each start, then increased by the great-circle step between consecutive
         * recorded fixes.
         */
        @Volatile var distanceM: Double = 0.0

        private const val CHANNEL_ID = "igc_logging"
        private const val NOTIF_ID = 1
        /**
         * Only cleared here, in stopLogging.
         */
        @Volatile var lastLiveLine: String = ""
    }

    private lateinit var locationManager: LocationManager
    private lateinit var sensorManager: SensorManager
    private var writer: IgcWriter? = null
    private var barometer: Sensor? = null
    /**
     * Stays null until the first pressure event; while null, fixes carry no baro altitude and no
     * calibrated altitude.
     */
    private var lastPressureHpa: Float? = null
    private var live: LiveTracker? = null
    /**
     * Makes sure the live flight is created only once, on the first fix that actually gets
     * recorded.
     */
    private var liveStarted = false
    private var liveVis = "public"
    private var liveUrl = ""
    /**
     * Taken from the loaded metadata at start; used for both the calibrated altitude and the vario
     * altitude.
     */
    private var qnhHpa = Baro.STD
    private var wakeLock: PowerManager.WakeLock? = null
    private var beeper: VarioBeeper? = null
    private var varioMps = 0.0

    /**
     * The previous vario altitude and its sensor timestamp; NaN and 0 mean there is no previous
     * sample yet, and both are reset on stop.
     */
    private var lastVAlt = Double.NaN
    private var lastVNs: Long = 0

    // raw barometer logging (diagnostica sampling sensore, solo opt-in)
    private var linAccel: Sensor? = null
    private var gravity: Sensor? = null
    private var rawLog = false
    private var rawCsv: Writer? = null
    private var rawCsvFile: File? = null

    private var fixCount = 0
    /**
     * Counts consecutive fixes with exactly the same coordinates as the last recorded one.
     */
    private var gpsFrozenCount = 0
    private val gpsWatch = Handler(Looper.getMainLooper())
    /**
     * Posted again 6 s after every fix, so it runs only when no fix arrives for 6 s, and then
     * reports state 2.
     */
    private val gpsAbsent = Runnable { broadcastGps(2) }
    /**
     * Starts at -1 so that the first state of any value is always broadcast.
     */
    private var lastGpsState = -1
    /**
     * NaN means no fix has been recorded yet; this drives both frozen-fix detection and the
     * distance sum.
     */
    private var lastLat = Double.NaN
    private var lastLon = Double.NaN

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        barometer = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE)
        linAccel = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
        gravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notif = buildNotification(getString(R.string.notif_waiting))
        // Promotes the service to the foreground before any work starts, showing the waiting text
        // until the first fix.
        startForeground(NOTIF_ID, notif)
        startLogging()
        // The system may restart a sticky service, but the isRunning guard stops repeated commands
        // from resetting a session that is already running.
        return START_STICKY
    }

    private fun startLogging() {
        if (isRunning) return
        isRunning = true
        startedAtMillis = System.currentTimeMillis()
        distanceM = 0.0
        lastLat = Double.NaN
        lastLon = Double.NaN
        fixCount = 0

        val meta = Prefs.loadMeta(this, barometer?.name ?: "Unknown")
        qnhHpa = meta.qnhHpa
        // The lambda lets the writer ask IgcExporter for the next flight number for a given year,
        // month and day.
        writer = IgcWriter(getExternalFilesDir(null)!!, meta) { y, m, d ->
            IgcExporter.nextFlightNumber(this, y, m, d)
        }
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IGC:logging").apply {
            // Not reference counted, so the single release in stopLogging frees it however many
            // times it was acquired.
            setReferenceCounted(false)
            acquire()
        }

        val sp = getSharedPreferences("igc_prefs", MODE_PRIVATE)
        rawLog = sp.getBoolean("raw_baro_log", false)
        if (rawLog) {
            try {
                val ts = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
                    .format(Date())
                rawCsvFile = File(getExternalFilesDir(null), "rawbaro-$ts.csv")
                rawCsv = rawCsvFile!!.writer().buffered()
                val minDelay = barometer?.minDelay ?: 0
                // minDelay is in microseconds, so 40000 µs gives 25.0 Hz; a minDelay of 0 is
                // written as 0.0.
                val hz = if (minDelay > 0) (1_000_000.0 / minDelay) else 0.0
                rawCsv?.write("# MinimalIGCLogger raw baro log — clock: elapsedRealtime (ns)\n")
                rawCsv?.write("# sensor=${barometer?.name} vendor=${barometer?.vendor} " +
                    "minDelayUs=$minDelay maxRateHz=${"%.1f".format(Locale.US, hz)}\n")
                rawCsv?.write("type,t_ns,v1[,v2,v3]   (B=pressure hPa | G=GPS alt m ~1Hz | L=linear accel x,y,z m/s2 | V=gravity x,y,z m/s2)\n")
            } catch (e: Exception) {
                // Any failure while opening or writing the header turns raw logging off, so the
                // sensors below register at normal rates and no CSV is archived.
                rawLog = false; rawCsv = null; rawCsvFile = null
            }
        }
        // The fastest rate is used only for raw logging; otherwise the barometer runs at the
        // normal delay.
        barometer?.let { sensorManager.registerListener(this, it, if (rawLog) SensorManager.SENSOR_DELAY_FASTEST else SensorManager.SENSOR_DELAY_NORMAL) }
        if (rawLog) {
            linAccel?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
            gravity?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        }

        liveStarted = false
        // Live tracking needs both the preference and Gm.linked(this) returning true.
        if (sp.getBoolean("live_enabled", false) && Gm.linked(this)) {
            liveVis = sp.getString("live_visibility", "public") ?: "public"
            live = LiveTracker(this)
        }
        // The beeper needs a barometer, because its input comes only from pressure events; the
        // lambda lets it ask whether Do Not Disturb is active.
        if (barometer != null && sp.getBoolean("vario_sound", false)) {
            beeper = VarioBeeper(
                sp.getFloat("vario_rise", 0.2f),
                sp.getFloat("vario_sink", -2.0f),
                sp.getFloat("vario_delay", 0.5f),
                sp.getInt("vario_volume", 80),
                VarioBeeper.usageFor(sp.getInt("vario_channel", 0))
            ) { dndActive() }.also { it.start() }
        }
        try {
            // Asks for a GPS fix every 1000 ms with no minimum distance; without location
            // permission the call throws, and stopSelf ends the service, so onDestroy runs
            // stopLogging.
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 1000L, 0f, this
            )
        } catch (e: SecurityException) {
            stopSelf()
        }
    }

    private fun stopLogging() {
        if (!isRunning) return
        isRunning = false
        lastLiveLine = ""
        // Vario state is cleared so the next session does not compute its first climb rate against
        // a stale altitude.
        beeper?.stop(); beeper = null; varioMps = 0.0; lastVAlt = Double.NaN; lastVNs = 0
        try { locationManager.removeUpdates(this) } catch (_: Exception) {}
        // The watchdog is cancelled so it cannot report absence after the stop, and state 0 clears
        // any GPS warning on screen.
        gpsWatch.removeCallbacks(gpsAbsent); broadcastGps(0)
        sensorManager.unregisterListener(this)
        // The session id is read before the tracker is stopped and dropped.
        val liveSid = live?.sessionId()
        live?.stop(); live = null
        // The writer field is cleared before finalize, so any fix that arrives late returns early
        // in onLocationChanged.
        val w = writer
        writer = null
        w?.finalize()

        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null

        if (w != null && w.hasData) {
            val filename = w.file.name
            // The live session id is stored under a key built from the track file name, so it can
            // later be matched to that file.
            if (liveSid != null) {
                getSharedPreferences("igc_prefs", MODE_PRIVATE).edit()
                    .putString("live_sid_$filename", liveSid).apply()
            }
            // auto-trim pro: salva sempre il grezzo; se abilitato salva anche una copia
            // "_autotrimmed", che diventa la principale
            val cfg = Prefs.loadTrim(this)
            // Auto-trim runs only when it is enabled in the trim settings and Pro.isPro(this) is
            // true.
            val doAuto = cfg.enabled && Pro.isPro(this)
            var mainUri: Uri? = null
            var mainName = filename
            if (doAuto) {
                // A trim that throws gives null, which falls through to saving only the untrimmed
                // track.
                val trimmed = try { IgcAutoTrim.trim(w.file.readText(), cfg) } catch (e: Exception) { null }
                if (trimmed != null) {
                    // With trimming, the raw track is kept under its own name, but the trimmed
                    // copy's URI becomes the main one; without that URI the raw one is.
                    val savedRaw = IgcExporter.saveTrack(this, w.file, filename)
                    val trimmedName = filename.removeSuffix(".igc") + "_autotrimmed.igc"
                    // A temporary file next to the track holds the trimmed text while it is saved,
                    // and finally deletes it whether or not the save worked.
                    val tmp = File(w.file.parentFile, "trim_$filename")
                    try { tmp.writeText(trimmed); mainUri = IgcExporter.saveTrack(this, tmp, trimmedName)
                        if (mainUri != null) mainName = trimmedName else mainUri = savedRaw
                    } finally { try { tmp.delete() } catch (_: Exception) {} }
                }
            }
            // This runs when auto-trim is off, when trimming failed, or when no copy got a URI.
            if (mainUri == null) mainUri = IgcExporter.saveTrack(this, w.file, filename)
            // The private track is deleted only after a save returned a URI; the last-flight
            // preferences and the finished broadcast both use the main name and URI.
            if (mainUri != null) {
                // rimuove il temporaneo privato, solo se la traccia è stata archiviata
                try { w.file.delete() } catch (_: Exception) {}
                // salva subito come ultimo volo
                getSharedPreferences("igc_prefs", MODE_PRIVATE).edit()
                    .putString("lastUri", mainUri.toString())
                    .putString("lastName", mainName)
                    .apply()
                val i = Intent(ACTION_FINISHED).apply {
                    setPackage(packageName)
                    putExtra(EXTRA_URI, mainUri.toString())
                    putExtra(EXTRA_NAME, mainName)
                }
                sendBroadcast(i)
            }
        }

        // chiude e archivia il log grezzo del barometro (solo se abilitato)
        try { rawCsv?.flush(); rawCsv?.close() } catch (_: Exception) {}
        rawCsv = null
        val rawFile = rawCsvFile
        rawCsvFile = null
        // The raw CSV is archived only if it holds bytes; when a track was saved, its name follows
        // the track, so flight.igc gives flight-rawbaro.csv.
        if (rawFile != null && rawFile.exists() && rawFile.length() > 0L) {
            val rawName = if (w != null && w.hasData) w.file.name.removeSuffix(".igc") + "-rawbaro.csv" else rawFile.name
            try { IgcExporter.saveTrack(this, rawFile, rawName) } catch (_: Exception) {}
        }
        // The private CSV is removed whether or not archiving succeeded.
        try { rawFile?.delete() } catch (_: Exception) {}
        rawLog = false
    }

    override fun onDestroy() {
        stopLogging()
        super.onDestroy()
    }

    /**
     * Treats priority-only, alarms-only and total-silence filters as Do Not Disturb; any exception
     * counts as not active.
     */
    private fun dndActive(): Boolean {
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            return when (nm.currentInterruptionFilter) {
                NotificationManager.INTERRUPTION_FILTER_PRIORITY,
                NotificationManager.INTERRUPTION_FILTER_ALARMS,
                NotificationManager.INTERRUPTION_FILTER_NONE -> true
                else -> false
            }
        } catch (_: Exception) { return false }
    }

    /**
     * Great-circle distance in metres on a sphere of radius 6371 km; min(1, …) keeps asin in range
     * despite rounding. A step of 0.001° of latitude gives about 111 m.
     */
    private fun haversine(la1: Double, lo1: Double, la2: Double, lo2: Double): Double {
        val R = 6371000.0
        val dLa = Math.toRadians(la2 - la1); val dLo = Math.toRadians(lo2 - lo1)
        val a = Math.sin(dLa / 2) * Math.sin(dLa / 2) +
            Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) *
            Math.sin(dLo / 2) * Math.sin(dLo / 2)
        return 2 * R * Math.asin(Math.min(1.0, Math.sqrt(a)))
    }

    // accende il warning solo su cambio stato (non lampeggia a ogni fix)
    private fun broadcastGps(state: Int) {
        if (state == lastGpsState) return
        lastGpsState = state
        val i = Intent(ACTION_GPS_STATE).apply {
            setPackage(packageName); putExtra(EXTRA_GPS_STATE, state)
        }
        sendBroadcast(i)
    }

    override fun onLocationChanged(loc: Location) {
        // Fixes that arrive with no writer, before a start or after a stop, are ignored entirely,
        // and the watchdog is not re-armed.
        val w = writer ?: return
        // riarma il watchdog: se i fix si fermano, segnala GPS assente
        gpsWatch.removeCallbacks(gpsAbsent)
        gpsWatch.postDelayed(gpsAbsent, 6000L)
        // The GPS row uses the fix's elapsed-realtime nanoseconds, matching the clock named in the
        // CSV header.
        rawCsv?.let { try { it.write("G,${loc.elapsedRealtimeNanos},${loc.altitude}\n") } catch (_: Exception) {} }
        // rileva GPS "congelato" (fix ripetuto identico): avvisa e non logga doppioni
        if (!lastLat.isNaN() && loc.latitude == lastLat && loc.longitude == lastLon) {
            // State 1 is sent only from the fifth identical fix in a row: repeats one to four keep
            // state 0, and the fifth switches to 1.
            gpsFrozenCount++
            broadcastGps(if (gpsFrozenCount >= 5) 1 else 0)
            return      // non registra fix identici
        }
        gpsFrozenCount = 0; broadcastGps(0)
        // The writer's pressure altitude goes into the IGC record, while calAlt below uses the QNH
        // for display and live points.
        val baroAlt = lastPressureHpa?.let { w.pressureAltitude(it) }
        // Reads the satellite count from the location extras, with 0 when it is absent.
        val satsUsed = loc.extras?.getInt("satellites", 0) ?: 0
        w.writeFix(
            timeMs = loc.time,
            lat = loc.latitude,
            lon = loc.longitude,
            gnssAlt = loc.altitude.roundToInt(),
            baroAlt = baroAlt,
            accuracy = if (loc.hasAccuracy()) loc.accuracy.roundToInt() else 0,
            satellites = satsUsed
        )
        fixCount++
        // accumula distanza percorsa
        if (!lastLat.isNaN()) distanceM += haversine(lastLat, lastLon, loc.latitude, loc.longitude)
        lastLat = loc.latitude; lastLon = loc.longitude
        val calAlt = lastPressureHpa?.let { Baro.altitudeM(it, qnhHpa).roundToInt() }
        val lt = live
        if (lt != null) {
            // Speed is converted from m/s to km/h, so 10 m/s gives 36. Course is given only above
            // 0.6 m/s, and a bearing of 359.6 rounds to 360 and wraps to 0.
            val spd = if (loc.hasSpeed()) (loc.speed * 3.6).roundToInt() else null
            val crs = if (loc.hasBearing() && loc.speed > 0.6f) (loc.bearing.roundToInt() % 360) else null
            if (!liveStarted) {          // crea il volo live al primo fix reale
                liveStarted = true
                // The callback stores the live URL in the preferences and broadcasts it to the
                // app.
                lt.start(null, null, loc.latitude, loc.longitude, liveVis) { url ->
                    liveUrl = url
                    getSharedPreferences("igc_prefs", MODE_PRIVATE).edit().putString("live_url", url).apply()
                    val i = Intent(ACTION_LIVE).apply { setPackage(packageName); putExtra(EXTRA_URI, url) }
                    sendBroadcast(i)
                }
            }
            // The fix time is passed in whole seconds.
            lt.addPoint(loc.time / 1000, loc.latitude, loc.longitude, calAlt, loc.altitude.roundToInt(), spd, crs)
        }
        val notifText = if (calAlt != null) getString(R.string.notif_fix_alt, fixCount, calAlt)
                        else getString(R.string.notif_fix, fixCount)
        val barotxt = baroAlt?.toString()?.plus(" m") ?: getString(R.string.baro_na)
        val bigText = getString(R.string.status_rec_detail, fixCount, barotxt, loc.altitude.roundToInt()) +
            if (calAlt != null) "\n" + getString(R.string.cal_cal_alt) + ": " + calAlt + " m" else ""
        updateNotification(notifText, bigText)
        val intent = Intent(ACTION_UPDATE).apply {
            setPackage(packageName)
            putExtra(EXTRA_FIXES, fixCount)
            putExtra(EXTRA_BARO, baroAlt ?: Int.MIN_VALUE)
            putExtra(EXTRA_GPS, loc.altitude.roundToInt())
            putExtra(EXTRA_DIST, distanceM)
        }
        sendBroadcast(intent)
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}

    /**
     * Linear-acceleration and gravity events only add rows to the raw CSV; those sensors are
     * registered only when raw logging is on.
     */
    override fun onSensorChanged(event: SensorEvent) {
        // raw moto/gravità: log grezzo con timestamp, niente logica
        if (event.sensor.type == Sensor.TYPE_LINEAR_ACCELERATION) {
            rawCsv?.let { try { it.write("L,${event.timestamp},${event.values[0]},${event.values[1]},${event.values[2]}\n") } catch (_: Exception) {} }
            return
        }
        if (event.sensor.type == Sensor.TYPE_GRAVITY) {
            rawCsv?.let { try { it.write("V,${event.timestamp},${event.values[0]},${event.values[1]},${event.values[2]}\n") } catch (_: Exception) {} }
            return
        }
        if (event.sensor.type != Sensor.TYPE_PRESSURE) return
        // Pressure is stored before the beeper check, so fixes get a baro altitude even without
        // the vario.
        lastPressureHpa = event.values[0]
        val ts = event.timestamp
        rawCsv?.let { try { it.write("B,$ts,${event.values[0]}\n") } catch (_: Exception) {} }
        val b = beeper ?: return
        // in raw logging il barometro va alla massima frequenza: il vario si aggiorna al massimo ~5.5 Hz
        if (rawLog && lastVNs != 0L && ts - lastVNs < 180_000_000L) return
        val alt = Baro.altitudeM(event.values[0], qnhHpa)
        if (!lastVAlt.isNaN() && lastVNs != 0L) {
            val dt = (ts - lastVNs) / 1e9
            // Gaps of 0.02 s or less, or 5 s or more, do not update the rate, but the reference
            // sample still moves. With dt = 0.2 s, alpha = 1 − e^(−0.333) ≈ 0.28, so a climb of 1
            // m/s from 0 moves varioMps to about 0.28.
            if (dt > 0.02 && dt < 5.0) {
                val inst = (alt - lastVAlt) / dt
                val tau = 0.6                                      // media esponenziale ~0.6 s
                val alpha = 1.0 - Math.exp(-dt / tau)
                varioMps += (inst - varioMps) * alpha
            }
        }
        lastVAlt = alt; lastVNs = ts
        b.setVario(varioMps.toFloat())
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private fun buildNotification(text: String, bigText: String? = null): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created only if it does not exist yet; low importance keeps the frequent
        // updates silent.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(NotificationChannel(
                CHANNEL_ID, getString(R.string.notif_channel),
                NotificationManager.IMPORTANCE_LOW
            ))
        }
        val openIntent = Intent(this, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Tapping the notification reopens MainActivity; the immutable flag is required by recent
        // Android versions.
        val pi = PendingIntent.getActivity(
            this, 0, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val b = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_compass)
            .setOngoing(true)
            .setContentIntent(pi)
        if (bigText != null) b.setStyle(NotificationCompat.BigTextStyle().bigText(bigText))
        return b.build()
    }

    private fun updateNotification(text: String, bigText: String? = null) {
        // A fix handled after stopLogging cannot re-post the notification.
        if (!isRunning) return
        val nm = getSystemService(NotificationManager::class.java)
        nm.notify(NOTIF_ID, buildNotification(text, bigText))
    }
}
