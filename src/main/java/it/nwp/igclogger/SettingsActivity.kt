package it.nwp.igclogger

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.os.LocaleListCompat
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt

/** Impostazioni: pilota e logger, auto-trim, vario, scelte, calibrazione, account, debug, Pro. */
class SettingsActivity : AppCompatActivity(), SensorEventListener, LocationListener {

    private lateinit var sp: SharedPreferences
    private var pressureHpa = Float.NaN
    private var versionTaps = 0

    companion object {
        /** Tocchi sulla versione che mostrano il pulsante Pro, poi la sezione di debug. */
        const val PRO_TAPS = 3
        const val DEBUG_TAPS = 7

        /** Numero digitato, con la virgola come separatore accettata; null se incompleto. */
        fun num(et: EditText): Float? = et.text.toString().trim().replace(',', '.').toFloatOrNull()

        /** Salva ogni campo nel tipo che leggono Prefs, MainActivity e il servizio; un numero a metà tiene il valore salvato. */
        fun saveAll(sp: SharedPreferences, pilot: EditText, gType: EditText, gId: EditText, cId: EditText,
                    cClass: EditText, man: EditText, lId: EditText, gAcc: EditText, cbTrim: CheckBox,
                    trimPre: EditText, trimPost: EditText, trimToKmh: EditText, trimToHold: EditText,
                    trimLandHold: EditText, trimClimb: EditText, trimDist: EditText, trimDeltaZ: EditText,
                    trimAltBand: EditText, cbVario: CheckBox, cbVarioIdle: CheckBox, varioRise: EditText,
                    varioSink: EditText, varioDelay: EditText, varioVol: EditText) {
            val e = sp.edit()
            fun str(k: String, et: EditText) { e.putString(k, et.text.toString().trim()) }
            fun int(k: String, et: EditText) { num(et)?.let { e.putInt(k, it.roundToInt()) } }
            fun flt(k: String, et: EditText) { num(et)?.let { e.putFloat(k, it) } }
            str("pilot", pilot); str("gliderType", gType); str("gliderId", gId); str("compId", cId)
            str("compClass", cClass); str("manufacturer", man); str("loggerId", lId); int("gpsAcc", gAcc)
            e.putBoolean("trimEnabled", cbTrim.isChecked)
            int("trimPre", trimPre); int("trimPost", trimPost); flt("trimToKmh", trimToKmh)
            int("trimToHold", trimToHold); int("trimLandHold", trimLandHold); flt("trimClimb", trimClimb)
            flt("trimDist", trimDist); flt("trimDeltaZ", trimDeltaZ); flt("trimAltBand", trimAltBand)
            e.putBoolean("vario_sound", cbVario.isChecked).putBoolean("vario_when_idle", cbVarioIdle.isChecked)
            flt("vario_rise", varioRise); flt("vario_sink", varioSink); flt("vario_delay", varioDelay)
            int("vario_volume", varioVol)
            e.apply()
        }

        /** Stato dell'account: token mancante, collegato con il nome, o non collegato. */
        fun setupGmPaint(activity: SettingsActivity, tv: TextView) {
            val handle = Gm.handle(activity)
            tv.text = when {
                Gm.token(activity).isBlank() -> activity.getString(R.string.gm_token_missing)
                handle.isNotBlank() -> activity.getString(R.string.gm_linked, handle)
                else -> activity.getString(R.string.gm_not_linked)
            }
            tv.setTextColor(ContextCompat.getColor(activity,
                if (handle.isNotBlank()) R.color.start_green else R.color.text_secondary))
        }

        /** Mostra l'esito [r] della verifica base + token di debug. */
        fun runEdit(etBase: EditText, etToken: EditText, activity: SettingsActivity, r: Gm.Res, tv: TextView) {
            tv.text = if (r.ok) activity.getString(R.string.debug_token_ok,
                r.body?.optString("handle").orEmpty().ifBlank { etBase.text.toString().trim() })
            else errorText(activity, r)
        }

        /** Testo d'errore di una risposta del server, per codice. */
        fun errorText(ctx: Context, r: Gm.Res): String = when (r.code) {
            0 -> ctx.getString(R.string.gm_err_net)
            401 -> ctx.getString(R.string.gm_err_token)
            403 -> r.message.ifBlank { ctx.getString(R.string.gm_err_forbidden) }
            else -> r.message.ifBlank { ctx.getString(R.string.gm_err_generic) }
        }

        /** Il pulsante Sblocca del dialog Pro verifica il codice; se valido attiva Pro e richiama [fn]. */
        fun onDialogShown(dialog: AlertDialog, et: EditText, activity: SettingsActivity, host: SettingsActivity,
                          fn: () -> Unit, di: DialogInterface) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (Pro.checkUnlock(activity, et.text.toString().trim())) {
                    Pro.setPro(activity, true)
                    Toast.makeText(host, R.string.pro_unlocked, Toast.LENGTH_SHORT).show()
                    di.dismiss()
                    fn()
                } else {
                    et.error = activity.getString(R.string.pro_invalid)
                    Toast.makeText(host, R.string.pro_invalid, Toast.LENGTH_SHORT).show()
                }
            }
        }

        /** Riga della versione con lo stato Pro; con Pro attivo il pulsante Pro sparisce. */
        fun refreshPro(activity: SettingsActivity, tvVersion: TextView, info: PackageInfo, code: Long, btnPro: Button) {
            val pro = Pro.isPro(activity)
            tvVersion.text = "v${info.versionName} ($code)" + if (pro) " · PRO" else ""
            if (pro) btnPro.visibility = View.GONE
        }

        /** Tocchi sulla versione: contano alla rovescia fino al pulsante Pro, poi alla sezione di debug. */
        fun onVersionClick(activity: SettingsActivity, tvVersion: TextView, info: PackageInfo, code: Long,
                           btnPro: Button, view: View) {
            val taps = ++activity.versionTaps
            val debug = activity.findViewById<View>(R.id.llDebug)
            val res = activity.resources
            val msg = when {
                !Pro.isPro(activity) && btnPro.visibility != View.VISIBLE && taps < PRO_TAPS ->
                    res.getQuantityString(R.plurals.pro_taps_left, PRO_TAPS - taps, PRO_TAPS - taps)
                !Pro.isPro(activity) && btnPro.visibility != View.VISIBLE -> {
                    btnPro.visibility = View.VISIBLE; null
                }
                debug.visibility == View.VISIBLE -> null
                taps < DEBUG_TAPS -> res.getQuantityString(R.plurals.debug_taps_left, DEBUG_TAPS - taps, DEBUG_TAPS - taps)
                else -> {
                    debug.visibility = View.VISIBLE
                    activity.getString(R.string.debug_enabled)
                }
            }
            msg?.let { Toast.makeText(view.context, it, Toast.LENGTH_SHORT).show() }
            refreshPro(activity, tvVersion, info, code, btnPro)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        ThemeUtil.applySystemBars(this)
        sp = getSharedPreferences("igc_prefs", MODE_PRIVATE)
        TitleSizing.applyUniform(this, findViewById(R.id.tvTitle))
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        fun et(id: Int, v: String) = findViewById<EditText>(id).apply { setText(v) }
        fun cb(id: Int, v: Boolean) = findViewById<CheckBox>(id).apply { isChecked = v }
        fun f(k: String, d: Float) = sp.getFloat(k, d).toString()
        fun i(k: String, d: Int) = sp.getInt(k, d).toString()
        val pilot = et(R.id.etPilot, sp.getString("pilot", "") ?: "")
        val gType = et(R.id.etGliderType, sp.getString("gliderType", "") ?: "")
        val gId = et(R.id.etGliderId, sp.getString("gliderId", "") ?: "")
        val cId = et(R.id.etCompId, sp.getString("compId", "") ?: "")
        val cClass = et(R.id.etCompClass, sp.getString("compClass", "") ?: "")
        val man = et(R.id.etManufacturer, sp.getString("manufacturer", "XDS") ?: "XDS")
        val lId = et(R.id.etLoggerId, sp.getString("loggerId", "001") ?: "001")
        val gAcc = et(R.id.etGpsAcc, i("gpsAcc", 10))
        val cbTrim = cb(R.id.cbAutoTrim, sp.getBoolean("trimEnabled", false) && Pro.isPro(this))
        val trimPre = et(R.id.etTrimPre, i("trimPre", 5))
        val trimPost = et(R.id.etTrimPost, i("trimPost", 10))
        val trimToKmh = et(R.id.etTrimToSpeed, f("trimToKmh", 8f))
        val trimToHold = et(R.id.etTrimToHold, i("trimToHold", 4))
        val trimLandHold = et(R.id.etTrimLandHold, i("trimLandHold", 45))
        val trimClimb = et(R.id.etTrimClimb, f("trimClimb", 0.5f))
        val trimDist = et(R.id.etTrimDist, f("trimDist", 60f))
        val trimDeltaZ = et(R.id.etTrimDeltaZ, f("trimDeltaZ", 15f))
        val trimAltBand = et(R.id.etTrimAltBand, f("trimAltBand", 4f))
        val cbVario = cb(R.id.cbVario, sp.getBoolean("vario_sound", false))
        val cbVarioIdle = cb(R.id.cbVarioIdle, sp.getBoolean("vario_when_idle", false))
        val varioRise = et(R.id.etVarioRise, f("vario_rise", 0.2f))
        val varioSink = et(R.id.etVarioSink, f("vario_sink", -2.0f))
        val varioDelay = et(R.id.etVarioDelay, f("vario_delay", 0.5f))
        val varioVol = et(R.id.etVarioVol, i("vario_volume", 80))
        val watcher = SettingsActivitySaveAllWatcher(sp, pilot, gType, gId, cId, cClass, man, lId, gAcc, cbTrim,
            trimPre, trimPost, trimToKmh, trimToHold, trimLandHold, trimClimb, trimDist, trimDeltaZ,
            trimAltBand, cbVario, cbVarioIdle, varioRise, varioSink, varioDelay, varioVol)
        for (e in listOf(pilot, gType, gId, cId, cClass, man, lId, gAcc, trimPre, trimPost, trimToKmh, trimToHold,
                trimLandHold, trimClimb, trimDist, trimDeltaZ, trimAltBand, varioRise, varioSink, varioDelay, varioVol))
            e.addTextChangedListener(watcher)
        // The watcher hears text only: the check boxes save through it by hand.
        val saveChecks = { watcher.afterTextChanged(null) }
        cbVario.setOnCheckedChangeListener { _, _ -> saveChecks() }
        cbVarioIdle.setOnCheckedChangeListener { _, _ -> saveChecks() }

        // Version line, Pro and debug.
        val info = packageManager.getPackageInfo(packageName, 0)
        val code = PackageInfoCompat.getLongVersionCode(info)
        val tvVersion = findViewById<TextView>(R.id.tvVersion)
        val btnPro = findViewById<Button>(R.id.btnPro)
        val proRefresh = SettingsActivityProRefreshLambda(this, tvVersion, info, code, btnPro)
        refreshPro(this, tvVersion, info, code, btnPro)
        tvVersion.setOnClickListener(SettingsActivityVersionClickListener(this, tvVersion, info, code, btnPro))
        btnPro.setOnClickListener { showProDialog(proRefresh) }
        val checkTrim = SettingsActivityCheckTrimLambda(cbTrim)
        cbTrim.setOnCheckedChangeListener { b, on ->
            if (on && !Pro.isPro(this)) {
                b.isChecked = false
                showProDialog { proRefresh(); checkTrim() }
            } else saveChecks()
        }

        // Choices.
        fun chip(id: Int, on: Boolean, act: () -> Unit) = findViewById<RadioButton>(id).apply {
            isChecked = on; setOnClickListener { act() }
        }
        val theme = sp.getString("theme", "system")
        for ((id, v) in listOf(R.id.chipThemeSystem to "system", R.id.chipThemeLight to "light", R.id.chipThemeDark to "dark"))
            chip(id, theme == v || (v == "system" && theme != "light" && theme != "dark")) {
                sp.edit().putString("theme", v).apply(); App.applyTheme(this)
            }
        val lang = AppCompatDelegate.getApplicationLocales().toLanguageTags().take(2).ifBlank { "en" }
        for ((id, tag) in listOf(R.id.chipLangEn to "en", R.id.chipLangIt to "it", R.id.chipLangDe to "de",
                R.id.chipLangFr to "fr", R.id.chipLangEs to "es", R.id.chipLangPt to "pt"))
            chip(id, lang == tag) { AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag)) }
        val ch = sp.getInt("vario_channel", 0)
        chip(R.id.chipChMedia, ch != 1) { sp.edit().putInt("vario_channel", 0).apply() }
        chip(R.id.chipChAlarm, ch == 1) { sp.edit().putInt("vario_channel", 1).apply() }
        val marker = sp.getInt("marker_kind", 1)
        for ((id, k) in listOf(R.id.chipMarkerDrop to 0, R.id.chipMarkerGlider to 1, R.id.chipMarkerHang to 2, R.id.chipMarkerSail to 3))
            chip(id, marker == k) { sp.edit().putInt("marker_kind", k).apply() }
        val baroExport = sp.getString("exportAlt", "gps") == "baro"
        chip(R.id.rbExportGps, !baroExport) { sp.edit().putString("exportAlt", "gps").apply() }
        chip(R.id.rbExportBaro, baroExport) { sp.edit().putString("exportAlt", "baro").apply() }
        val etTrail = et(R.id.etTrailM, i("track_trail_m", 500))
        etTrail.addTextChangedListener(SettingsActivityTrackTrailWatcher(etTrail, sp))
        cb(R.id.cbLive, sp.getBoolean("live_enabled", false)).setOnCheckedChangeListener { _, on ->
            sp.edit().putBoolean("live_enabled", on).apply()
        }

        // Calibration.
        val hasBaro = (getSystemService(SENSOR_SERVICE) as SensorManager).getDefaultSensor(Sensor.TYPE_PRESSURE) != null
        findViewById<View>(R.id.tvNoBaroMsg).visibility = if (hasBaro) View.GONE else View.VISIBLE
        findViewById<View>(R.id.btnCalibrate).isEnabled = hasBaro
        showQnh()
        findViewById<View>(R.id.btnCalibrate).setOnClickListener { calibrate() }

        // Server account.
        val tvGm = findViewById<TextView>(R.id.tvGmState)
        val etGm = et(R.id.etGmToken, sp.getString("gmToken", "") ?: "")
        etGm.addTextChangedListener(SettingsActivityGmTokenWatcher(etGm, this, tvGm))
        setupGmPaint(this, tvGm)
        findViewById<View>(R.id.btnGmEye).setOnClickListener { toggleMask(etGm, it) }
        findViewById<View>(R.id.btnGmCheck).setOnClickListener {
            if (Gm.token(this).isBlank()) { tvGm.setText(R.string.gm_token_missing); return@setOnClickListener }
            tvGm.setText(R.string.gm_checking)
            Thread {
                val r = Gm.me(this)
                runOnUiThread {
                    if (r.ok) { Gm.setHandle(this, r.body?.optString("handle").orEmpty()); setupGmPaint(this, tvGm) }
                    else tvGm.text = errorText(this, r)
                }
            }.start()
        }

        // Debug section.
        val etBase = et(R.id.etLiveBase, sp.getString("live_base_override", "") ?: "")
        val etTok = et(R.id.etLiveToken, sp.getString("live_token_override", "") ?: "")
        etBase.addTextChangedListener(SettingsActivityBaseUrlWatcher(sp))
        etTok.addTextChangedListener(SettingsActivityTokenWatcher(sp))
        findViewById<View>(R.id.btnLiveTokenEye).setOnClickListener { toggleMask(etTok, it) }
        val tvDbg = findViewById<TextView>(R.id.tvLiveTokenState)
        findViewById<View>(R.id.btnLiveTokenCheck).setOnClickListener {
            val base = etBase.text.toString().trim().trimEnd('/')
            if (base.isBlank()) { tvDbg.setText(R.string.debug_need_base); return@setOnClickListener }
            tvDbg.setText(R.string.gm_checking)
            Thread {
                val r = Gm.verifyAt(base, etTok.text.toString().trim())
                runOnUiThread(SettingsActivityEditRunnable(etBase, etTok, this, r, tvDbg))
            }.start()
        }
        cb(R.id.cbRawBaro, sp.getBoolean("raw_baro_log", false)).setOnCheckedChangeListener { _, on ->
            sp.edit().putBoolean("raw_baro_log", on).apply()
        }
        findViewById<View>(R.id.btnDebugHide).setOnClickListener {
            findViewById<View>(R.id.llDebug).visibility = View.GONE; versionTaps = 0
        }
        findViewById<View>(R.id.btnDebugPro).setOnClickListener {
            Pro.setPro(this, false)
            btnPro.visibility = View.VISIBLE
            refreshPro(this, tvVersion, info, code, btnPro)
            Toast.makeText(this, R.string.pro_removed, Toast.LENGTH_SHORT).show()
        }

        // Updates, QR codes, APK.
        findViewById<View>(R.id.btnCheckUpdate).setOnClickListener { UpdateChecker.checkManual(this) }
        findViewById<View>(R.id.btnQrSite).setOnClickListener { showQr(R.string.qr_site_title, R.drawable.qr_straria, Gm.BASE) }
        findViewById<View>(R.id.btnQrApk).setOnClickListener { showQr(R.string.qr_apk_title, R.drawable.qr_apk, UpdateChecker.base(this)) }
        findViewById<View>(R.id.btnShareApk).setOnClickListener { shareApk() }
    }

    override fun onResume() {
        super.onResume()
        val sm = getSystemService(SENSOR_SERVICE) as SensorManager
        sm.getDefaultSensor(Sensor.TYPE_PRESSURE)?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            try {
                (getSystemService(LOCATION_SERVICE) as LocationManager)
                    .requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this)
            } catch (_: Exception) {}
    }

    override fun onPause() {
        super.onPause()
        (getSystemService(SENSOR_SERVICE) as SensorManager).unregisterListener(this)
        try { (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(this) } catch (_: Exception) {}
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_PRESSURE) return
        pressureHpa = event.values[0]
        val alt = Baro.altitudeM(pressureHpa.toDouble(), qnh()).roundToInt()
        findViewById<TextView>(R.id.tvBaroNow).text = getString(R.string.cal_baro_alt, "$alt m")
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onLocationChanged(loc: Location) {
        if (loc.hasAltitude())
            findViewById<TextView>(R.id.tvGpsNow).text = getString(R.string.cal_gps_alt, "${loc.altitude.roundToInt()} m")
    }

    private fun qnh() = sp.getFloat("qnh", Baro.STD.toFloat()).toDouble()

    private fun showQnh() {
        findViewById<TextView>(R.id.tvQnh).text = String.format(Locale.US, getString(R.string.cal_qnh), qnh())
    }

    /** QNH che fa leggere al barometro la quota reale digitata. */
    private fun calibrate() {
        val alt = num(findViewById(R.id.etRealAlt))
            ?: return Toast.makeText(this, R.string.cal_need_alt, Toast.LENGTH_SHORT).show()
        if (pressureHpa.isNaN()) { Toast.makeText(this, R.string.cal_no_baro, Toast.LENGTH_SHORT).show(); return }
        sp.edit().putFloat("qnh", Baro.qnhFrom(pressureHpa.toDouble(), alt.toDouble()).toFloat()).apply()
        showQnh()
        Toast.makeText(this, R.string.cal_done, Toast.LENGTH_SHORT).show()
    }

    private fun toggleMask(et: EditText, eye: View) {
        val masked = et.inputType and InputType.TYPE_MASK_VARIATION == InputType.TYPE_TEXT_VARIATION_PASSWORD
        et.inputType = InputType.TYPE_CLASS_TEXT or
            if (masked) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD else InputType.TYPE_TEXT_VARIATION_PASSWORD
        et.setSelection(et.text.length)
        eye.contentDescription = getString(if (masked) R.string.gm_token_hide else R.string.gm_token_show)
    }

    /** Dialog Pro: codice del dispositivo e campo per il codice di sblocco. */
    private fun showProDialog(fn: () -> Unit) {
        val pad = (20 * resources.displayMetrics.density).toInt()
        val et = EditText(this).apply { hint = getString(R.string.pro_unlock_hint) }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(pad, pad / 2, pad, 0)
            addView(TextView(context).apply { text = getString(R.string.pro_desc) })
            addView(TextView(context).apply { text = getString(R.string.pro_devicecode_label) })
            addView(TextView(context).apply { text = Pro.deviceCode(this@SettingsActivity); setTextIsSelectable(true); textSize = 18f })
            addView(TextView(context).apply { text = getString(R.string.pro_unlock_label) })
            addView(et)
        }
        val dlg = AlertDialog.Builder(this).setTitle(R.string.pro_title).setView(box)
            .setPositiveButton(R.string.pro_unlock, null).setNegativeButton(R.string.pro_cancel, null).create()
        dlg.setOnShowListener(SettingsActivityDialogShowListener(dlg, et, this, this, fn))
        dlg.show()
    }

    private fun showQr(title: Int, image: Int, url: String) {
        val v = layoutInflater.inflate(R.layout.dialog_qr, null)
        v.findViewById<TextView>(R.id.qrTitle).setText(title)
        v.findViewById<ImageView>(R.id.qrImage).setImageResource(image)
        v.findViewById<TextView>(R.id.qrUrl).text = url
        val dlg = AlertDialog.Builder(this).setView(v).create()
        v.findViewById<View>(R.id.qrClose).setOnClickListener { dlg.dismiss() }
        dlg.show()
    }

    /** Condivide l'APK installato tramite il FileProvider. */
    private fun shareApk() {
        val copy = IgcExporter.shareableCopy(this, Uri.fromFile(File(applicationInfo.sourceDir)),
            getString(R.string.app_name).replace(' ', '-') + ".apk")
        if (copy == null) { Toast.makeText(this, R.string.share_error, Toast.LENGTH_SHORT).show(); return }
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/vnd.android.package-archive"
            putExtra(Intent.EXTRA_STREAM, copy); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(send, getString(R.string.share_apk)))
    }
}
