/*
 * Checks a JSON manifest for a newer versionCode, offers it in a dialog, downloads the APK into
 * app-specific storage and hands it to the system installer through a FileProvider content URI.
 * Network work runs on plain background threads, and each result returns to the UI through
 * runOnUiThread. The singleton keeps state across calls: a once-per-process startup flag, the URL
 * and name of an update chosen while install permission was missing, and the last downloaded APK.
 * The host activity must call onResumed from its onResume, or a permission-gated update never
 * downloads and a dismissed installer is never reopened.
 */
package it.nwp.igclogger

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * In-app updates.
 *
 * One mechanism for both sides:
 *  - "just-in-time" — when the app opens, check the manifest and, if a newer version exists, ask the user;
 *  - "check for updates now" — the same check, triggered manually from the menu.
 *
 * Flow: read `MANIFEST` → compare `versionCode` with the installed one → if newer, show a dialog with
 * the release notes → OK → download the APK to app-sandbox storage (with a progress bar) → install it
 * through ACTION_VIEW + FileProvider → the system installer asks the user.
 */
object UpdateChecker {

    // Where the new APK + manifest are published.
    private const val BASE = "https://downloads.example/apk/MinimalIGCLogger/"

    /** Where the manifest is read; the update_base_override preference points it elsewhere. */
    fun base(ctx: Context): String {
        // A missing preference and a null string both collapse to "", and "" selects BASE.
        val o = ctx.getSharedPreferences("igc_prefs", Context.MODE_PRIVATE)
            .getString("update_base_override", "")?.trim() ?: ""
        return if (o.isNotBlank()) o.trimEnd('/') + "/" else BASE
    }

    /**
     * The flag is set on the calling thread before the check thread starts, so a second call
     * during a slow check still returns early; nothing resets it while the process lives.
     */
    @Volatile private var checkedThisSession = false
    /**
     * Set only when the user accepts an update without the unknown-sources permission; onResumed
     * consumes it and clears it.
     */
    private var pendingUrl: String? = null
    /**
     * Assigned only after a non-empty download and never cleared here, so each onResumed reopens
     * the installer while the file exists.
     */
    private var readyApk: File? = null      // downloaded APK ready to install
    private var pendingName = ""

    /** On-startup check (at most once per process). A network/parse failure is silent. */
    fun maybeCheckOnStartup(activity: Activity) {
        if (checkedThisSession) return
        checkedThisSession = true
        Thread {
            try {
                // fetch returns null for non-200 responses and for I/O errors, and the startup
                // path stays silent in both cases.
                val raw = fetch(base(activity) + "latest.json") ?: return@Thread
                val json = JSONObject(raw)
                // A missing versionCode reads as -1, which never exceeds a real installed code, so
                // no dialog appears.
                val latest = json.optInt("versionCode", -1)
                if (latest <= currentVersionCode(activity)) return@Thread
                val name = json.optString("versionName", "")
                val notes = pickNotes(activity, json)
                val apkUrl = json.optString("apkUrl", "")
                if (apkUrl.isBlank()) return@Thread
                // The activity may have finished while the request ran, so the dialog is shown
                // only on a live window.
                activity.runOnUiThread {
                    if (!activity.isFinishing && !activity.isDestroyed) showDialog(activity, name, notes, apkUrl)
                }
            } catch (_: Exception) {
            }
        }.start()
    }

    /** Manual "check for updates" from the menu: toasts whatever the outcome is. */
    fun checkManual(activity: Activity) {
        // This toast appears at once on the caller's thread, before any network work starts.
        Toast.makeText(activity, R.string.update_checking, Toast.LENGTH_SHORT).show()
        Thread {
            try {
                val raw = fetch(base(activity) + "latest.json")
                if (raw == null) { toastUi(activity, activity.getString(R.string.update_check_failed)); return@Thread }
                val json = JSONObject(raw)
                val latest = json.optInt("versionCode", -1)
                if (latest <= currentVersionCode(activity)) {
                    toastUi(activity, activity.getString(R.string.update_uptodate, json.optString("versionName", "")))
                    return@Thread
                }
                val name = json.optString("versionName", "")
                val notes = pickNotes(activity, json)
                val apkUrl = json.optString("apkUrl", "")
                if (apkUrl.isBlank()) { toastUi(activity, activity.getString(R.string.update_check_failed)); return@Thread }
                activity.runOnUiThread { if (!activity.isFinishing && !activity.isDestroyed) showDialog(activity, name, notes, apkUrl) }
            } catch (_: Exception) {
                // This catches JSON parse errors as well as network errors, and both produce the
                // same failure toast.
                toastUi(activity, activity.getString(R.string.update_check_failed))
            }
        }.start()
    }

    /** Call from onResume: after returning from the "allow installs" screen, download the pending update;
     *  also (for the case where the system installer was dismissed) re-launch a ready APK. */
    fun onResumed(activity: Activity) {
        val url = pendingUrl
        // The pending-download branch runs first and returns, so one resume never both starts a
        // download and relaunches an older APK.
        if (url != null && installAllowed(activity)) {
            pendingUrl = null
            downloadAndInstall(activity, url, pendingName)
            return
        }
        val apk = readyApk
        if (apk != null && apk.exists()) installApk(activity, apk)
    }

    /**
     * This reflects the per-app "install unknown apps" toggle that
     * ACTION_MANAGE_UNKNOWN_APP_SOURCES opens.
     */
    private fun installAllowed(ctx: Context): Boolean =
        ctx.packageManager.canRequestPackageInstalls()

    /**
     * If the version lookup fails it yields Int.MAX_VALUE, so no manifest counts as newer and no
     * update is offered.
     */
    private fun currentVersionCode(ctx: Context): Int = try {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // toInt keeps only the low 32 bits of longVersionCode.
        if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
    } catch (_: Exception) { Int.MAX_VALUE }

    /**
     * Fallback order is device language, then "en", then plain "notes", then ""; e.g. with device
     * language "it" and notesL10n {"en":"x"}, the result is "x".
     */
    private fun pickNotes(ctx: Context, json: JSONObject): String {
        json.optJSONObject("notesL10n")?.let { loc ->
            val lang = try { ctx.resources.configuration.locales[0].language } catch (_: Exception) { "en" }
            loc.optString(lang, "").takeIf { it.isNotBlank() }?.let { return it }
            loc.optString("en", "").takeIf { it.isNotBlank() }?.let { return it }
        }
        return json.optString("notes", "")
    }

    /**
     * The 8 s connect and read timeouts bound the manifest check, and only a 200 body is returned
     * as text.
     */
    private fun fetch(urlStr: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 8000; requestMethod = "GET"; instanceFollowRedirects = true
                setRequestProperty("User-Agent", "MinimalIGCLogger")
            }
            // The early return still passes through finally, so the connection is disconnected.
            if (conn.responseCode != 200) return null
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * "Later" keeps no state, and since the startup flag is already set, the offer returns only on
     * a manual check or in a new process.
     */
    private fun showDialog(activity: Activity, name: String, notes: String, apkUrl: String) {
        val msg = buildString {
            append(activity.getString(R.string.update_available_msg, name))
            if (notes.isNotBlank()) append("\n\n").append(notes)
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.update_title)
            .setMessage(msg)
            .setPositiveButton(R.string.update_now) { _, _ -> startUpdate(activity, apkUrl, name) }
            .setNegativeButton(R.string.update_later, null)
            .show()
    }

    /** Start the update: if the "install unknown apps" permission is missing, open that screen (the
     *  download starts in onResumed once the user comes back); otherwise download+install directly. */
    private fun startUpdate(activity: Activity, apkUrl: String, name: String) {
        if (!installAllowed(activity)) {
            pendingUrl = apkUrl
            pendingName = name
            Toast.makeText(activity, R.string.update_allow_sources, Toast.LENGTH_LONG).show()
            try {
                // The settings screen is opened for this package only; if it cannot launch,
                // pendingUrl stays set and onResumed acts once permission is granted.
                activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
            } catch (_: Exception) {
            }
            return
        }
        downloadAndInstall(activity, apkUrl, name)
    }

    /** Download the APK to app-sandbox storage with a progress bar, then launch the system installer. */
    private fun downloadAndInstall(activity: Activity, apkUrl: String, name: String) {
        val progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; isIndeterminate = false
        }
        // The padding is 20 dp converted to pixels; at density 2.0 that is 40 px.
        val pad = (20 * activity.resources.displayMetrics.density).toInt()
        val container = FrameLayout(activity).apply { setPadding(pad, pad, pad, 0); addView(progress) }
        // The dialog is not cancelable, so it closes only through fail or a successful download.
        val dlg = AlertDialog.Builder(activity)
            .setTitle(R.string.update_downloading)
            .setView(container)
            .setCancelable(false)
            .create()
        dlg.show()

        Thread {
            val app = activity.applicationContext
            var conn: HttpURLConnection? = null
            try {
                val dir = File(app.getExternalFilesDir(null), "updates").apply { mkdirs() }
                // Every file in the folder is deleted, including any earlier readyApk.
                dir.listFiles()?.forEach { it.delete() }    // drop old APKs
                val named = File(dir, "MinimalIGCLogger-${name.ifBlank { "update" }}.apk")
                // The versionName comes from the manifest, so a name that would place the file
                // outside "updates" falls back to a fixed name; e.g. "a/b" gives parent
                // "updates/MinimalIGCLogger-a", which does not match.
                val out = if (named.canonicalFile.parentFile == dir.canonicalFile) named
                          else File(dir, "MinimalIGCLogger-update.apk")
                conn = (URL(apkUrl).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15000; readTimeout = 30000; requestMethod = "GET"; instanceFollowRedirects = true
                    setRequestProperty("User-Agent", "MinimalIGCLogger")
                }
                val code = conn.responseCode
                if (code != 200) { fail(activity, dlg, "HTTP $code"); return@Thread }
                // When the length is unknown, contentLength is -1, so no progress is posted and
                // the bar stays at 0.
                val total = conn.contentLength.toLong()
                var done = 0L
                BufferedInputStream(conn.inputStream).use { input ->
                    FileOutputStream(out).use { output ->
                        val buf = ByteArray(65536)
                        while (true) {
                            val n = input.read(buf)
                            if (n == -1) break
                            output.write(buf, 0, n)
                            done += n
                            if (total > 0) {
                                // For example, 3,000,000 bytes of 12,000,000 gives 25, and one UI
                                // update is posted per read chunk of up to 64 KiB.
                                val pct = (done * 100 / total).toInt()
                                activity.runOnUiThread { progress.progress = pct }
                            }
                        }
                    }
                }
                // A 200 response with an empty body still counts as a failure.
                if (out.length() == 0L) { fail(activity, dlg, "empty"); return@Thread }
                // The path is kept so onResumed can reopen the installer if the user backs out of
                // it.
                readyApk = out
                activity.runOnUiThread {
                    try { dlg.dismiss() } catch (_: Exception) {}
                    installApk(activity, out)
                }
            } catch (e: Exception) {
                // The exception message becomes the reason shown in the failure toast.
                fail(activity, dlg, e.message ?: "error")
            } finally {
                conn?.disconnect()
            }
        }.start()
    }

    private fun fail(activity: Activity, dlg: AlertDialog, reason: String) {
        activity.runOnUiThread {
            // Dismiss may throw if the window is already gone, so its error is swallowed before
            // the toast.
            try { dlg.dismiss() } catch (_: Exception) {}
            if (!activity.isFinishing) Toast.makeText(activity, activity.getString(R.string.update_failed_reason, reason), Toast.LENGTH_LONG).show()
        }
    }

    private fun installApk(ctx: Context, apk: File) {
        try {
            if (!apk.exists() || apk.length() == 0L) return
            // The authority must match a FileProvider declared by the app, or getUriForFile throws
            // and the install is silently skipped.
            val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", apk)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // NEW_TASK allows launching from a non-activity context, and the read grant lets
                // the installer open the content URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            ctx.startActivity(intent)
        } catch (_: Exception) {
        }
    }

    private fun toastUi(activity: Activity, text: String) {
        // No toast is shown once the activity is finishing.
        activity.runOnUiThread { if (!activity.isFinishing) Toast.makeText(activity, text, Toast.LENGTH_LONG).show() }
    }
}
