/*
 * Records the screen into an MP4 as a foreground service driven by start and stop intents.
 * ACTION_START builds a MediaProjection from the result code and data in the intent, starts an
 * FpsEncoder writing to a cache file and mirrors the display into the encoder's surface through a
 * virtual display. ACTION_STOP, or onDestroy while recording, tears these down in order, exports
 * the file through IgcExporter and reports the Uri, or null, to the static listener on the main
 * thread. The recording flag tells the stop path whether there is anything to finish.
 */
package it.nwp.igclogger

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import java.io.File

class RecorderService : Service() {

    interface Listener {
        fun onStarted()
        fun onResult(uri: Uri?)
    }

    companion object {
        const val ACTION_START = "it.nwp.igclogger.REC_START"
        const val ACTION_STOP = "it.nwp.igclogger.REC_STOP"
        const val EX_CODE = "code"
        const val EX_DATA = "data"
        const val EX_W = "w"
        const val EX_H = "h"
        const val EX_DPI = "dpi"
        const val EX_NAME = "name"
        private const val NOTIF_ID = 4711
        private const val CH_ID = "rec"
        @Volatile
        var listener: Listener? = null
    }

    private val main = Handler(Looper.getMainLooper())
    private var projection: MediaProjection? = null
    private var vdisplay: VirtualDisplay? = null
    private var encoder: FpsEncoder? = null
    private var outFile: File? = null
    private var outName: String = "track.mp4"
    private var recording = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> startRecording(intent)
            ACTION_STOP -> stopAndExport()
            else -> stopSelf()
        }
        // The system will not recreate the service after killing it, so a lost recording needs a
        // new start intent.
        return START_NOT_STICKY
    }

    private fun startRecording(intent: Intent) {
        // The service enters the foreground with the media-projection type before
        // getMediaProjection is called, which the platform requires for capture.
        startForegroundCompat()
        try {
            val code = intent.getIntExtra(EX_CODE, 0)
            val data: Intent? = if (Build.VERSION.SDK_INT >= 33)
                intent.getParcelableExtra(EX_DATA, Intent::class.java)
            else @Suppress("DEPRECATION") intent.getParcelableExtra(EX_DATA)
            val w = intent.getIntExtra(EX_W, 1080)
            val h = intent.getIntExtra(EX_H, 1920)
            val dpi = intent.getIntExtra(EX_DPI, 320)
            outName = intent.getStringExtra(EX_NAME) ?: "track.mp4"

            // A missing permission result or a refused projection ends the service through fail,
            // which reports a null Uri.
            if (data == null) { fail(); return }
            val mpm = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            val proj = mpm.getMediaProjection(code, data)
            if (proj == null) { fail(); return }
            projection = proj
            proj.registerCallback(projCallback, main)

            val tmp = File(cacheDir, "rec").apply { mkdirs() }
            // Clears leftovers from earlier runs so only the new out.mp4 remains in the folder.
            tmp.listFiles()?.forEach { it.delete() }
            outFile = File(tmp, "out.mp4")

            // Example: 1080×1920×6 = 12,441,600; the product is taken as Long before narrowing to
            // Int.
            val bitrate = (w.toLong() * h * 6).toInt()
            val enc = FpsEncoder(w, h, 30, bitrate, outFile!!.absolutePath).also { it.start() }
            encoder = enc
            vdisplay = proj.createVirtualDisplay(
                "igcrec", w, h, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                enc.getDisplaySurface(), null, null
            )

            // Set only after every step succeeded, so a stop after a failed start skips export and
            // just stops the service.
            recording = true
            main.post { listener?.onStarted() }
        } catch (e: Exception) {
            fail()
        }
    }

    // Registrato solo perché richiesto; la registrazione si chiude con ACTION_STOP o onDestroy
    private val projCallback = object : MediaProjection.Callback() {
        override fun onStop() {}
    }

    private fun stopAndExport() {
        if (!recording) { stopSelf(); return }
        recording = false
        var uri: Uri? = null
        // The virtual display is released first so it stops feeding the encoder's surface before
        // the encoder stops; each step has its own try so one failure does not skip the rest.
        try { vdisplay?.release() } catch (_: Exception) {} ; vdisplay = null
        try { encoder?.stop() } catch (_: Exception) {} ; encoder = null
        try { projection?.unregisterCallback(projCallback) } catch (_: Exception) {}
        try { projection?.stop() } catch (_: Exception) {} ; projection = null
        try {
            val f = outFile
            // Only a non-empty file is exported, under outName rather than out.mp4; the cache copy
            // is deleted after export, and any exception leaves uri null.
            if (f != null && f.exists() && f.length() > 0L) {
                uri = IgcExporter.export(this, f, outName, "video/mp4")
                f.delete()
            }
        } catch (_: Exception) {}
        main.post { listener?.onResult(uri) }
        stopForegroundCompat()
        stopSelf()
    }

    private fun fail() {
        try { encoder?.stop() } catch (_: Exception) {} ; encoder = null
        try { projection?.stop() } catch (_: Exception) {} ; projection = null
        main.post { listener?.onResult(null) }
        stopForegroundCompat()
        stopSelf()
    }

    private fun startForegroundCompat() {
        val nm = getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CH_ID) == null)
            nm.createNotificationChannel(NotificationChannel(CH_ID, getString(R.string.rec_channel), NotificationManager.IMPORTANCE_LOW))
        val notif = Notification.Builder(this, CH_ID)
            .setContentTitle(getString(R.string.rec_notif))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        else startForeground(NOTIF_ID, notif)
    }

    private fun stopForegroundCompat() {
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    override fun onDestroy() {
        // A service destroyed mid-recording still finishes and exports what was captured.
        if (recording) stopAndExport()
        super.onDestroy()
    }
}
