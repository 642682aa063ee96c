/*
 * Shows a flight track in a WebView that loads a bundled HTML page and talks to it through a
 * JavaScript interface object registered as "Android". onCreate reads the track text once into the
 * igc field. Sharing, export, import, trimming, sending and the page's getIgc all read that same
 * field. Screen recording runs page startRec, then requestRecording, the capture-permission
 * dialog, startRecording and finally RecorderService. The service's Listener callbacks update the
 * recording flag, immersive mode and the page. onStop and onDestroy stop any running recording,
 * and most page settings are kept in the "igc_prefs" shared preferences.
 */
package it.nwp.igclogger

import android.annotation.SuppressLint
import android.content.Intent
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import java.io.File

/**
 * Viewer mappa unificato: carica la traccia (IGC/GPX/KML) e la mostra in assets/mapuni.html,
 * che dialoga con l'app tramite il bridge JS "Android".
 */
class MapUniActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate after the title and menu setup, which is why onDestroy checks
     * isInitialized before touching it.
     */
    private lateinit var web: WebView
    /**
     * Holds the whole track text whatever its format, so it may be IGC, GPX or KML; sniffExt tells
     * them apart. It is "" when there is no URI or reading fails, and a blank value hides the
     * track menu.
     */
    private var igc: String = ""
    /**
     * True only between RecorderService's onStarted and onResult callbacks. sendStop does nothing
     * while it is false, so a stop asked for before the service reports its start is dropped.
     */
    private var recording = false
    private var trackTitle = ""
    /**
     * Set again by requestRecording before each recording. It is passed to the service as the
     * output name and reused as the name of the shareable video copy.
     */
    private var recOutName = "track.mp4"
    /**
     * Set only by onStop, then read and reset by onResult, so the next recording starts with it
     * false.
     */
    private var recStoppedByBg = false   // l'app è andata in background mentre registravamo

    /**
     * Registered as a property initializer so the launcher exists before the activity starts. An
     * OK result with data goes on to startRecording; a refusal or missing data undoes the
     * immersive mode applied before launch and tells the page recCancelled().
     */
    private val projectionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        val data = res.data
        if (res.resultCode == RESULT_OK && data != null) startRecording(res.resultCode, data)
        else {
            applyImmersive(false)
            web.evaluateJavascript("recCancelled()", null)
        }
    }
    /**
     * Published to RecorderService.listener by requestRecording and cleared in onDestroy. Each
     * callback moves to the UI thread before touching the flag, the window or the WebView.
     */
    private val recListener = object : RecorderService.Listener {
        override fun onStarted() {
            runOnUiThread {
                recording = true
                applyImmersive(true)
                web.evaluateJavascript("recBeginPlayback()", null)
            }
        }
        // The outcome depends on the flag. A URI with no background stop is shared, and a null URI
        // with no background stop shows rec_failed. After a background stop nothing is shown
        // either way.
        override fun onResult(uri: Uri?) {
            runOnUiThread {
                recording = false
                applyImmersive(false)
                web.evaluateJavascript("recEnd()", null)
                when {
                    uri != null && !recStoppedByBg -> shareVideo(uri)
                    uri == null && !recStoppedByBg ->
                        Toast.makeText(this@MapUniActivity, R.string.rec_failed, Toast.LENGTH_SHORT).show()
                }
                recStoppedByBg = false
            }
        }
    }

    /**
     * There are two entry modes. With ACTION_VIEW, the URI comes from the intent data and the name
     * is asked of the provider via queryName. Otherwise the caller passes the URI as a string
     * extra "uri", the "name" extra, and optionally a local file "path".
     */
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map3dweb)
        ThemeUtil.applySystemBars(this)

        val fromView = intent?.action == Intent.ACTION_VIEW
        val uri = if (fromView) intent.data else intent.getStringExtra("uri")?.let { Uri.parse(it) }
        // A missing name becomes "", which the title, trackTitle and the later file-name helpers
        // all receive.
        val name = (if (fromView) uri?.let { queryName(it) } else intent.getStringExtra("name")) ?: ""
        findViewById<TextView>(R.id.tvTitle).text = name
        trackTitle = name
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }

        // Reads the whole stream as text. A null stream or any exception yields "", so a bad
        // source leaves the viewer with an empty track instead of crashing.
        igc = uri?.let {
            try { contentResolver.openInputStream(it)?.bufferedReader()?.use { r -> r.readText() } ?: "" }
            catch (_: Exception) { "" }
        } ?: ""

        // Menù pista (tre puntini): solo se c'è una traccia caricata.
        if (igc.isNotBlank()) {
            // Only a local file path enables the trim and delete entries in the menu; it may be
            // null.
            val path = intent.getStringExtra("path")
            findViewById<ImageButton>(R.id.btnMenu).apply {
                visibility = View.VISIBLE
                setOnClickListener { showTrackMenu(it, name, path) }
            }
        }

        // JavaScript must be on for the page and the bridge. The bridge is added before loadUrl,
        // so the page's scripts can reach Android.* as soon as they run.
        web = findViewById(R.id.web)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.allowFileAccess = true
        // Lets the page start media playback without a user tap.
        web.settings.mediaPlaybackRequiresUserGesture = false
        web.addJavascriptInterface(Bridge(), "Android")
        web.webViewClient = WebViewClient()
        web.loadUrl("file:///android_asset/mapuni.html")
    }

    /**
     * Importa la traccia mostrata tra le tracce dell'app, così com'è, con l'estensione
     * ricavata dal contenuto.
     */
    private fun importCurrentTrack(name: String) {
        // Does nothing without a track. The extension comes from the content, not the name, so
        // "volo.GPX" holding KML is saved as "volo.kml". Path separators become '_' so the name
        // stays a single file name.
        if (igc.isBlank()) return
        val ext = sniffExt(igc)
        // At most one known extension is stripped, case-insensitively. For example, "a/b.IGC"
        // becomes "a_b", then "a_b" plus the sniffed extension.
        var base = (name.ifBlank { "traccia" }).replace(File.separatorChar, '_')
        for (e in listOf(".igc", ".gpx", ".kml")) {
            if (base.endsWith(e, ignoreCase = true)) { base = base.dropLast(e.length); break }
        }
        try {
            // Write or naming failures land in the catch and show import_failed. RESULT_OK is set
            // only after a successful write.
            Storage.uniqueTrackFile(this, base + ext).writeText(igc)
            Toast.makeText(this, R.string.imported_ok, Toast.LENGTH_SHORT).show()
            // RESULT_OK tells the caller a new file exists.
            setResult(RESULT_OK)
        } catch (_: Exception) {
            Toast.makeText(this, R.string.import_failed, Toast.LENGTH_SHORT).show()
        }
    }

    /** Estensione ricavata dal CONTENUTO, non dal nome del file. */
    private fun sniffExt(text: String): String {
        // Only the first 4096 characters are lowercased and checked, in this order. The GPX
        // markers win over the KML ones, and a head with no '<' at all is taken as IGC. Any other
        // XML-like text falls back to ".gpx". For example, "<?xml ...><kml" gives ".kml", while
        // "B1234..." lines give ".igc".
        val head = text.take(4096).lowercase()
        return when {
            head.contains("<trkpt") || head.contains("<gpx") -> ".gpx"
            head.contains("<kml") || head.contains("<coordinates") || head.contains("gx:") || head.contains("<placemark") -> ".kml"
            !head.contains("<") -> ".igc"
            else -> ".gpx"
        }
    }

    /**
     * Per-track notes live in "track_notes", keyed by track name, and the result is "" when
     * absent. The same store is read by trackNote and cleared by confirmDelete.
     */
    private fun noteFor(name: String): String =
        getSharedPreferences("track_notes", MODE_PRIVATE).getString(name, "") ?: ""

    /** Un IGC (nessun tag) ha sempre i tempi; GPX/KML solo se contengono <time> o <when>. */
    private fun hasRealTime(text: String): Boolean {
        // The format test uses only the 4096-character head, so text with no '<' there counts as
        // IGC and returns true. The tag search scans the whole text, so a <time> beyond the head
        // still counts.
        val head = text.take(4096).lowercase()
        if (!head.contains("<")) return true
        return text.contains("<time", ignoreCase = true) || text.contains("<when", ignoreCase = true)
    }

    /**
     * Salva il tratto scelto sul replay accanto al file sorgente, come <base>_trimmed
     * (numerato se esiste già), nello stesso formato della sorgente.
     */
    private fun saveManualTrim(startOff: Double, endOff: Double): Boolean {
        // Called through Bridge.saveTrim, so it runs on the JavaScript bridge thread, and the
        // final toast and result are posted to the UI thread. It returns false when there is no
        // path, the file is missing, the range is empty or reversed (endOff <= startOff), the
        // trimmer returns null or blank, or there is no parent directory.
        val path = intent.getStringExtra("path") ?: return false
        val src = File(path)
        if (!src.exists()) return false
        if (endOff <= startOff) return false
        val ext = sniffExt(igc)
        var base = src.name.substringBeforeLast('.')
        // Each suffix is removed once, in this order. For example, "volo_trimmed_full" loses
        // "_full" and then "_trimmed", giving "volo", so repeated trims don't stack suffixes.
        for (suf in listOf("_full", "_autotrimmed", "_trimmed")) base = base.removeSuffix(suf)
        // IGC text is cut by IgcAutoTrim.trimRange. GPX/KML is cut by TrackExport.trimSame, which
        // also gets the base name. The offsets are passed on unchanged.
        val out = if (ext == ".igc") IgcAutoTrim.trimRange(igc, startOff, endOff)
                  else TrackExport.trimSame(this, igc, startOff, endOff, base)
        if (out.isNullOrBlank()) return false
        val dir = src.parentFile ?: return false
        // The new file goes in the same folder as the source. It takes the first free name:
        // base_trimmed.ext, then base_trimmed(2).ext, base_trimmed(3).ext and so on.
        var dest = File(dir, "${base}_trimmed$ext")
        var i = 2
        while (dest.exists()) { dest = File(dir, "${base}_trimmed($i)$ext"); i++ }
        // A write exception propagates to saveTrim's catch, which shows trim_failed.
        dest.writeText(out)
        runOnUiThread {
            Toast.makeText(this, getString(R.string.trim_saved, dest.name), Toast.LENGTH_LONG).show()
            setResult(RESULT_OK)
        }
        return true
    }

    /**
     * Menù della traccia: condividi, esporta negli altri formati, importa, taglia, invia,
     * zoom UI ed elimina.
     */
    private fun showTrackMenu(anchor: View, name: String, path: String?) {
        // Item ids are fixed and matched in the click switch below, while the running order
        // counter sets the display order. Export is offered only for the two formats other than
        // the sniffed one.
        val cur = sniffExt(igc).removePrefix(".")
        val pm = PopupMenu(this, anchor)
        val menu = pm.menu
        var order = 0
        // Condividi così com'è: prima voce del menù.
        menu.add(0, 9, order++, getString(R.string.action_share_file))
        if (cur != "igc") menu.add(0, 4, order++, getString(R.string.export_igc))
        if (cur != "gpx") menu.add(0, 1, order++, getString(R.string.export_gpx))
        if (cur != "kml") menu.add(0, 2, order++, getString(R.string.export_kml))
        // Built once from the path extra. Both the trim and delete entries require that this file
        // exists.
        val f = path?.let(::File)
        // Importa: solo se la traccia è stata aperta da fuori (ACTION_VIEW).
        if (intent?.action == Intent.ACTION_VIEW) menu.add(0, 5, order++, getString(R.string.action_import))
        // Taglio manuale: solo per file locali con tempi reali.
        if (f != null && f.exists() && hasRealTime(igc)) menu.add(0, 6, order++, getString(R.string.action_trim_manual))
        // Sending is offered only when the content sniffs as IGC.
        if (cur == "igc") menu.add(0, 7, order++, getString(R.string.gm_send))
        menu.add(0, 8, order++, getString(R.string.size_viewer))   // zoom UI del viewer
        if (f != null && f.exists()) menu.add(0, 3, order++, getString(R.string.action_delete))
        // Returns false for unknown ids so the menu treats them as unhandled; all listed ids
        // return true.
        pm.setOnMenuItemClickListener { mi ->
            when (mi.itemId) {
                9 -> shareAsIs(name)
                1 -> exportCurrent(name, "gpx")
                2 -> exportCurrent(name, "kml")
                4 -> exportCurrent(name, "igc")
                // Reached only when the delete entry was added, which already required f to exist.
                3 -> f?.let { confirmDelete(it, name) }
                5 -> importCurrentTrack(name)
                // Asks the page to enter its trim mode.
                6 -> web.evaluateJavascript("trimEnter()", null)
                7 -> {
                    // The file name gets ".igc" appended unless it already ends with it,
                    // case-insensitively. A blank name becomes "traccia.igc".
                    val fn = (name.ifBlank { "traccia" }).let { if (it.endsWith(".igc", true)) it else "$it.igc" }
                    GmSend.start(this, igc, fn, noteFor(name))
                }
                8 -> web.evaluateJavascript("uiPanelOpen()", null)   // zoom UI
                else -> return@setOnMenuItemClickListener false
            }
            true
        }
        pm.show()
    }

    /** Condivide la traccia così com'è (copia in cache/shared) tramite chooser. */
    private fun shareAsIs(name: String) {
        // Uses the same name normalization as importCurrentTrack and writes into cache/shared,
        // overwriting any file of that name. The file is exposed through the
        // "<package>.fileprovider" authority with a read grant. Any failure while writing or
        // building the URI shows export_failed.
        try {
            val ext = sniffExt(igc)
            var base = (name.ifBlank { "traccia" }).replace(File.separatorChar, '_')
            for (e in listOf(".igc", ".gpx", ".kml")) {
                if (base.endsWith(e, ignoreCase = true)) { base = base.dropLast(e.length); break }
            }
            val dir = File(cacheDir, "shared").apply { mkdirs() }
            val out = File(dir, base + ext)
            out.writeText(igc)
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", out)
            // IGC and any other content are sent as a generic binary type.
            val mime = when (ext) { ".gpx" -> "application/gpx+xml"; ".kml" -> "application/vnd.google-earth.kml+xml"; else -> "application/octet-stream" }
            startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).apply { type = mime; putExtra(Intent.EXTRA_STREAM, uri); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) },
                    getString(R.string.chooser_share),
                )
            )
        } catch (_: Exception) {
            Toast.makeText(this, R.string.export_failed, Toast.LENGTH_SHORT).show()
        }
    }

    /** Esporta la traccia nel formato scelto in background e offre la condivisione. */
    private fun exportCurrent(name: String, kind: String) {
        // A non-cancelable progress dialog is shown on the UI thread while TrackExport converts on
        // a plain background thread. The field is copied into text first, so the worker uses the
        // reference taken at click time.
        val dlg = AlertDialog.Builder(this).setView(progressView(getString(R.string.exporting)))
            .setCancelable(false).create()
        dlg.show()
        val text = igc
        Thread {
            val out = TrackExport.exportText(this, text, name, kind)
            runOnUiThread {
                // Exceptions from dismiss are ignored so the result handling still runs.
                try { dlg.dismiss() } catch (_: Exception) {}
                if (out == null) { Toast.makeText(this, R.string.export_failed, Toast.LENGTH_SHORT).show(); return@runOnUiThread }
                val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", out)
                // The MIME type follows the requested kind; anything other than "kml" or "igc" is
                // sent as GPX.
                val mime = when (kind) { "kml" -> "application/vnd.google-earth.kml+xml"; "igc" -> "application/octet-stream"; else -> "application/gpx+xml" }
                startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND).apply { type = mime; putExtra(Intent.EXTRA_STREAM, uri); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) },
                        getString(R.string.chooser_share),
                    )
                )
            }
        }.start()
    }

    /**
     * Sizes are given in dp and multiplied by the screen density. For example, at density 2.75,
     * 24dp of padding becomes 66px and the 28dp spinner becomes 77px.
     */
    private fun progressView(msg: String): View {
        val d = resources.displayMetrics.density
        return android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding((24 * d).toInt(), (22 * d).toInt(), (24 * d).toInt(), (22 * d).toInt())
            addView(android.widget.ProgressBar(this@MapUniActivity).apply {
                layoutParams = android.widget.LinearLayout.LayoutParams((28 * d).toInt(), (28 * d).toInt())
            })
            addView(TextView(this@MapUniActivity).apply { text = msg; textSize = 16f; setPadding((18 * d).toInt(), 0, 0, 0) })
        }
    }

    /**
     * On confirm, the file is deleted without checking the result. The last-opened references in
     * igc_prefs are cleared only when lastName matches the file name. The note is removed under
     * trackTitle, the display name, not the file name. RESULT_OK is then set and the activity
     * finishes; cancel does nothing.
     */
    private fun confirmDelete(f: File, name: String) {
        AlertDialog.Builder(this)
            .setTitle(R.string.del_title)
            .setMessage(getString(R.string.del_one, name))
            .setPositiveButton(R.string.action_delete) { _, _ ->
                f.delete()
                // Se era l'ultima traccia aperta, ne rimuove il riferimento.
                val sp = getSharedPreferences("igc_prefs", MODE_PRIVATE)
                if (sp.getString("lastName", null) == f.name) sp.edit().remove("lastUri").remove("lastName").apply()
                getSharedPreferences("track_notes", MODE_PRIVATE).edit().remove(trackTitle).apply()
                setResult(RESULT_OK)
                finish()
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    /** Avvia la registrazione video: chiede il permesso di cattura dello schermo. */
    private fun requestRecording() {
        // The output name is fixed before launch, so the service and later shareVideo use the same
        // name.
        recOutName = videoName(trackTitle)
        // pubblica il listener PRIMA di lanciare
        RecorderService.listener = recListener
        applyImmersive(true)   // immersivo PRIMA del dialog di cattura
        val mpm = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // API 34 and above ask to capture the default display; older versions use the plain
        // capture intent.
        val capture = if (Build.VERSION.SDK_INT >= 34)
            mpm.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
        else mpm.createScreenCaptureIntent()
        // If the capture dialog cannot be launched, immersive mode is undone and the page is told
        // recording was cancelled, the same as a refusal.
        try { projectionLauncher.launch(capture) }
        catch (e: Exception) { applyImmersive(false); web.evaluateJavascript("recCancelled()", null) }
    }
    /**
     * Works out the video size from the real screen metrics and starts RecorderService in the
     * foreground with the projection result. The size only ever shrinks: a target above the short
     * side gives scale 1.0, and a target of 0 keeps the screen size.
     */
    private fun startRecording(code: Int, data: Intent) {
        val dm = android.util.DisplayMetrics()
        @Suppress("DEPRECATION") windowManager.defaultDisplay.getRealMetrics(dm)
        // Lato corto scelto (0 = originale): si riduce soltanto, mai sopra la risoluzione dello schermo.
        val target = Prefs.videoShort(this)
        val short = minOf(dm.widthPixels, dm.heightPixels)
        // For example, a 1440x3120 screen with target 720 gets scale 0.5, giving a 720x1560 video.
        val scale = if (target > 0) minOf(1.0, target.toDouble() / short) else 1.0
        // Odd sizes are made even by dropping one pixel, so 1081 becomes 1080.
        val w = (dm.widthPixels * scale).toInt().let { it - it % 2 }
        val h = (dm.heightPixels * scale).toInt().let { it - it % 2 }
        val i = Intent(this, RecorderService::class.java).apply {
            action = RecorderService.ACTION_START
            putExtra(RecorderService.EX_CODE, code)
            putExtra(RecorderService.EX_DATA, data)
            putExtra(RecorderService.EX_W, w); putExtra(RecorderService.EX_H, h)
            putExtra(RecorderService.EX_DPI, dm.densityDpi)
            putExtra(RecorderService.EX_NAME, recOutName)
        }
        ContextCompat.startForegroundService(this, i)
    }
    /**
     * A no-op unless the service has reported a start. Exceptions from startService are swallowed.
     */
    private fun sendStop() {
        if (!recording) return
        val i = Intent(this, RecorderService::class.java).apply { action = RecorderService.ACTION_STOP }
        try { startService(i) } catch (_: Exception) {}
    }

    /**
     * A blank title becomes "track", and only a trailing ".igc" is stripped, case-insensitively.
     * So "volo.IGC" gives "volo", but "volo.gpx" stays as is and becomes "volo.gpx.mp4".
     */
    private fun trackBase(title: String): String = (if (title.isBlank()) "track" else title)
        .let { if (it.endsWith(".igc", true)) it.dropLast(4) else it }
    private fun videoName(title: String): String = trackBase(title) + ".mp4"
    private fun imageName(title: String): String = trackBase(title) + ".png"

    /** Modalità immersiva durante la registrazione: nasconde barre di sistema e topbar. */
    @Suppress("DEPRECATION")
    private fun applyImmersive(on: Boolean) {
        // Turning it on draws edge to edge, hides the system bars (a swipe shows them briefly) and
        // removes the topbar. Turning it off reverses each step. It is called when recording is
        // requested, started, ended, cancelled or fails to launch.
        val c = WindowInsetsControllerCompat(window, window.decorView)
        if (on) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            c.hide(WindowInsetsCompat.Type.systemBars())
            c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            c.show(WindowInsetsCompat.Type.systemBars())
            WindowCompat.setDecorFitsSystemWindows(window, true)
        }
        findViewById<View>(R.id.topbar).visibility = if (on) View.GONE else View.VISIBLE
    }

    /**
     * Reached only from onResult when the recording ended without a background stop.
     */
    private fun shareVideo(uri: Uri) {
        // Copia condivisibile; se non riesce si usa l'URI originale.
        val share = IgcExporter.shareableCopy(this, uri, recOutName) ?: uri
        val i = Intent(Intent.ACTION_SEND).apply {
            type = "video/mp4"
            putExtra(Intent.EXTRA_STREAM, share)
            putExtra(Intent.EXTRA_TITLE, trackBase(trackTitle))  // titolo nel foglio di condivisione
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(i, getString(R.string.share_video_title)))
    }

    /**
     * A file URI gives its last path segment. A content URI gives its DISPLAY_NAME column. A null
     * cursor, no row, a blank value or any exception leaves the default "traccia.igc".
     */
    private fun queryName(uri: Uri): String {
        if (uri.scheme == "file") return uri.lastPathSegment ?: "traccia.igc"
        var n = "traccia.igc"
        try {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                .use { c -> if (c != null && c.moveToFirst()) c.getString(0)?.takeIf { it.isNotBlank() }?.let { n = it } }
        } catch (_: Exception) {}
        return n
    }

    /**
     * The flag is set before the stop is sent, so the later onResult knows to show neither the
     * share sheet nor the failure toast.
     */
    override fun onStop() {
        if (recording) {
            recStoppedByBg = true
            sendStop()
        }
        super.onStop()
    }
    /**
     * Stops any recording and detaches the service listener from this activity. It also clears the
     * keep-screen-on flag the page may have set, then blanks and destroys the WebView only if
     * onCreate got far enough to create it.
     */
    override fun onDestroy() {
        if (recording) sendStop()
        RecorderService.listener = null
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (::web.isInitialized) { web.loadUrl("about:blank"); web.destroy() }
        super.onDestroy()
    }

    /**
     * Methods called by the page as window.Android.*. They run on the JavaScript bridge thread, so
     * window, toast and activity work is posted with runOnUiThread, while preference reads and
     * writes happen directly.
     */
    inner class Bridge {
        @JavascriptInterface fun getIgc(): String = igc

        /** Range di auto-trim proposto secondo le prefs utente ("start,end"), oppure "" se non disponibile. */
        @JavascriptInterface fun autoTrim(): String = try {
            val r = IgcAutoTrim.autoRange(igc, Prefs.loadTrim(this@MapUniActivity))
            if (r == null) "" else "${r[0]},${r[1]}"
        } catch (_: Exception) { "" }

        /** Salva il tratto del replay scelto a mano; false (con avviso) se non riesce. */
        @JavascriptInterface fun saveTrim(startOff: Double, endOff: Double): Boolean = try {
            val ok = saveManualTrim(startOff, endOff)
            if (!ok) runOnUiThread {
                Toast.makeText(this@MapUniActivity, R.string.trim_failed, Toast.LENGTH_SHORT).show()
            }
            ok
        } catch (_: Exception) {
            runOnUiThread { Toast.makeText(this@MapUniActivity, R.string.trim_failed, Toast.LENGTH_SHORT).show() }
            false
        }

        /**
         * Uses the same "track_notes" store and trackTitle key that confirmDelete clears.
         */
        @JavascriptInterface fun trackNote(): String =
            getSharedPreferences("track_notes", MODE_PRIVATE).getString(trackTitle, "") ?: ""

        /** Tiene lo schermo acceso su richiesta della pagina. */
        @JavascriptInterface fun keepAwake(on: Boolean) {
            runOnUiThread { if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        }
        @JavascriptInterface fun isPro(): Boolean = Pro.isPro(this@MapUniActivity)
        @JavascriptInterface fun isDark(): Boolean = ThemeUtil.isNight(this@MapUniActivity)
        @JavascriptInterface fun deviceCode(): String = Pro.deviceCode(this@MapUniActivity)
        @JavascriptInterface fun checkUnlock(code: String): Boolean = Pro.checkUnlock(this@MapUniActivity, code)
        /**
         * Stores the normalized size under "videoShort", then asks for capture permission;
         * startRecording later reads the target through Prefs.videoShort. For example, 900 is
         * stored as 1080.
         */
        @JavascriptInterface fun startRec(shortSide: Int) {
            runOnUiThread {
                // Lato corto richiesto dal JS: 0 (originale), 540, 720 o 1080; ogni altro valore → 1080.
                val short = when (shortSide) { 0, 540, 720, 1080 -> shortSide; else -> 1080 }
                getSharedPreferences("igc_prefs", MODE_PRIVATE).edit().putInt("videoShort", short).apply()
                requestRecording()
            }
        }
        /** Risoluzione di registrazione: 0 = originale (nessuna riduzione), altrimenti lato corto in px. */
        @JavascriptInterface fun recRes(): Int = Prefs.videoShort(this@MapUniActivity)
        /** Barra telemetria nascosta: salvata nelle prefs. */
        @JavascriptInterface fun chartHidden(): Boolean = getSharedPreferences("igc_prefs", MODE_PRIVATE).getBoolean("chart_hidden", false)
        /**
         * Stores the flag under the same key chartHidden reads.
         */
        @JavascriptInterface fun setChartHidden(b: Boolean) { getSharedPreferences("igc_prefs", MODE_PRIVATE).edit().putBoolean("chart_hidden", b).apply() }
        /** Riquadri HUD visibili, come maschera di bit (a 0 non si salva). */
        @JavascriptInterface fun hudFields(): Int = getSharedPreferences("igc_prefs", MODE_PRIVATE).getInt("hud_fields", 0b01111)
        /**
         * Keeps only the low five bits. For example, 37 (0b100101) is stored as 5. A result of 0,
         * such as from 32, leaves the saved mask unchanged, so the default 0b01111 (15) or the
         * last mask stays.
         */
        @JavascriptInterface fun setHudFields(m: Int) {
            val v = m and 0b11111
            if (v == 0) return
            getSharedPreferences("igc_prefs", MODE_PRIVATE).edit().putInt("hud_fields", v).apply()
        }
        /** Dimensione font dell'HUD in % (70..160, default 100). */
        @JavascriptInterface fun hudFont(): Int = getSharedPreferences("igc_prefs", MODE_PRIVATE).getInt("hud_font", 100).coerceIn(70, 160)
        @JavascriptInterface fun setHudFont(v: Int) { getSharedPreferences("igc_prefs", MODE_PRIVATE).edit().putInt("hud_font", v.coerceIn(70, 160)).apply() }
        /**
         * Modalità traccia: 0 nessuna · 1 completa · 2 progressiva (default) · 3 scia.
         * Migrata una tantum dalle vecchie due chiavi (track_progressive + track_trail_m).
         */
        @JavascriptInterface fun trackMode(): Int {
            val p = getSharedPreferences("igc_prefs", MODE_PRIVATE)
            if (!p.contains("track_mode")) {
                val legacy = if (p.getBoolean("track_progressive", true)) {
                    if (p.getInt("track_trail_m", 0) > 0) 3 else 2
                } else 1
                p.edit().putInt("track_mode", legacy).apply()
            }
            return p.getInt("track_mode", 2).coerceIn(0, 3)
        }
        @JavascriptInterface fun setTrackMode(m: Int) {
            getSharedPreferences("igc_prefs", MODE_PRIVATE).edit().putInt("track_mode", m.coerceIn(0, 3)).apply()
        }
        /** Scala dell'interfaccia del viewer in % (salvata tra 60 e 130). */
        @JavascriptInterface fun viewerScale(): Int = getSharedPreferences("igc_prefs", MODE_PRIVATE).getInt("ui_scale_viewer", 100)
        @JavascriptInterface fun setViewerScale(v: Int) { getSharedPreferences("igc_prefs", MODE_PRIVATE).edit().putInt("ui_scale_viewer", v.coerceIn(60, 130)).apply() }
        /** Lunghezza della scia in metri (modalità scia). */
        @JavascriptInterface fun trailDistanceM(): Int = getSharedPreferences("igc_prefs", MODE_PRIVATE).getInt("track_trail_m", 0)
        /** Etichette a testo sopra i marker mappa. Acceso per default. */
        @JavascriptInterface fun showLabels(): Boolean = getSharedPreferences("igc_prefs", MODE_PRIVATE).getBoolean("show_labels", true)
        @JavascriptInterface fun setShowLabels(b: Boolean) { getSharedPreferences("igc_prefs", MODE_PRIVATE).edit().putBoolean("show_labels", b).apply() }
        // Layer mappa di questo viewer (chiave propria).
        @JavascriptInterface fun mapLayer(): Int = getSharedPreferences("igc_prefs", MODE_PRIVATE).getInt("map_layer_uni", 0)
        /** Tipo di marker sulla mappa (default 1). */
        @JavascriptInterface fun markerKind(): Int = getSharedPreferences("igc_prefs", MODE_PRIVATE).getInt("marker_kind", 1)
        /**
         * Stores any integer without a range check.
         */
        @JavascriptInterface fun setMapLayer(i: Int) { getSharedPreferences("igc_prefs", MODE_PRIVATE).edit().putInt("map_layer_uni", i).apply() }
        /**
         * Both stopRec and recDone go through sendStop, so either does nothing when no recording
         * has started.
         */
        @JavascriptInterface fun stopRec() { runOnUiThread { sendStop() } }
        // come stopRec: ferma la registrazione
        @JavascriptInterface fun recDone() { runOnUiThread { sendStop() } }
        /** Foglio di condivisione col testo già composto dal JS. */
        @JavascriptInterface fun share(text: String) {
            runOnUiThread {
                val i = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, text)
                }
                startActivity(Intent.createChooser(i, getString(R.string.pro_share_title)))
            }
        }

        /** "Condividi immagine": PNG del frame, base64 data-URL → cache/shared +
         *  foglio di condivisione. */
        @JavascriptInterface fun shareFrame(dataUrl: String) {
            runOnUiThread {
                try {
                    val comma = dataUrl.indexOf(',')
                    val b64 = if (comma >= 0) dataUrl.substring(comma + 1) else dataUrl
                    val bytes = android.util.Base64.decode(b64, android.util.Base64.DEFAULT)
                    val dir = File(cacheDir, "shared").apply { mkdirs() }
                    dir.listFiles()?.forEach { it.delete() }
                    // nome dal titolo della pista
                    val out = File(dir, imageName(trackTitle))
                    out.writeBytes(bytes)
                    val uri = FileProvider.getUriForFile(this@MapUniActivity, "$packageName.fileprovider", out)
                    val i = Intent(Intent.ACTION_SEND).apply {
                        type = "image/png"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        putExtra(Intent.EXTRA_TITLE, trackBase(trackTitle))  // titolo nel foglio di condivisione
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    startActivity(Intent.createChooser(i, getString(R.string.share_image_title)))
                } catch (_: Exception) { /* dati non validi o provider non pronto: nessun crash */ }
            }
        }

        // Stringhe i18n del pannello pro, servite alla pagina tutte insieme.
        @JavascriptInterface fun proI18n(): String = org.json.JSONObject().apply {
            put("title", getString(R.string.pro_title))
            put("desc", getString(R.string.pro_desc))
            put("devLabel", getString(R.string.pro_devicecode_label))
            put("unlockLabel", getString(R.string.pro_unlock_label))
            put("unlockHint", getString(R.string.pro_unlock_hint))
            put("copy", getString(R.string.pro_copy))
            put("share", getString(R.string.pro_share))
            put("unlock", getString(R.string.pro_unlock))
            put("cancel", getString(R.string.pro_cancel))
            put("copied", getString(R.string.pro_copied))
            put("pasteUnlock", getString(R.string.pro_paste_unlock))
            put("unlocked", getString(R.string.pro_unlocked))
            put("invalid", getString(R.string.pro_invalid))
            put("shareText", getString(R.string.pro_share_text))
        }.toString()

        /** Stringhe dell'interfaccia di mapuni.html: riquadri HUD, camera, layer, statistiche, taglio. */
        @JavascriptInterface fun uiI18n(): String = org.json.JSONObject().apply {
            put("alt", getString(R.string.hud_alt))
            put("speed", getString(R.string.hud_speed))
            put("vario", getString(R.string.hud_vario))
            put("dist", getString(R.string.hud_distance))
            put("orbit", getString(R.string.cam_orbit))
            put("seq", getString(R.string.cam_seq))
            put("orig", getString(R.string.video_res_orig))
            put("mapTitle", getString(R.string.map_layer_title))
            put("laySat", getString(R.string.layer_hybrid))
            put("layTopo", getString(R.string.layer_topo))
            put("layRoad", getString(R.string.layer_road))
            put("stTitle", getString(R.string.stat_title))
            put("stFlight", getString(R.string.stat_flight))
            put("stTakeoff", getString(R.string.stat_takeoff))
            put("stLanding", getString(R.string.stat_landing))
            put("stTrack", getString(R.string.stat_track))
            put("stNote", getString(R.string.stat_note))
            put("stDur", getString(R.string.stat_dur))
            put("stMaxAlt", getString(R.string.stat_maxalt))
            put("stMaxGain", getString(R.string.stat_maxgain))
            put("stMaxClimb", getString(R.string.stat_maxclimb))
            put("stMaxSink", getString(R.string.stat_maxsink))
            put("stTrackLen", getString(R.string.stat_tracklen))
            put("stStraight", getString(R.string.stat_straight))
            put("stMaxFrom", getString(R.string.stat_maxfrom))
            put("stAvgSpd", getString(R.string.stat_avgspd))
            put("stTime", getString(R.string.stat_time))
            put("stAlt", getString(R.string.stat_alt))
            put("stPilot", getString(R.string.stat_pilot))
            put("stGlider", getString(R.string.stat_glider))
            put("stDate", getString(R.string.stat_date))
            put("stTitleTrk", getString(R.string.stat_title_trk))
            put("stRoute", getString(R.string.stat_route))
            put("stStart", getString(R.string.stat_start))
            put("stEnd", getString(R.string.stat_end))
            put("stMaxFromStart", getString(R.string.stat_maxfrom_start))
            put("trimTitle", getString(R.string.trim_ui_title))
            put("trimStart", getString(R.string.trim_ui_start))
            put("trimEnd", getString(R.string.trim_ui_end))
            put("trimSave", getString(R.string.trim_ui_save))
            put("trimCancel", getString(R.string.trim_ui_cancel))
            put("uiZoom", getString(R.string.size_viewer))
            put("uiDone", getString(R.string.size_done))
            put("trkNone", getString(R.string.track_mode_none))
            put("trkFull", getString(R.string.track_mode_full))
            put("trkProg", getString(R.string.track_mode_prog))
            put("trkComet", getString(R.string.track_mode_comet))
            put("loading", getString(R.string.viewer_loading))
            put("na", getString(R.string.alt_na))
            put("noTrack", getString(R.string.files_empty))
        }.toString()
    }
}
