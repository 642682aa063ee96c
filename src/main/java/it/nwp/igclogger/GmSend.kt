/*
 * Runs a guided upload of an IGC track. start loads sites, crafts and the sites nearest the
 * track's first fix on a worker thread, then shows the form on the UI thread. The form's send
 * button builds a field map that send uploads on another worker thread. The answer is routed to
 * done on success, to duplicate on 409 (which can resend with force=true) or to fail. The
 * "igc_prefs" preferences supply the default glider and a per-file live session id, which is
 * removed after a successful upload.
 */
package it.nwp.igclogger

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

/**
 * Guided upload of an .igc track: loads sites and crafts, shows the send form
 * and reports the server's answer.
 */
object GmSend {

    /**
     * The account must be linked first. Otherwise only a toast is shown. The loading dialog is
     * created before the worker starts and dismissed back on the UI thread.
     */
    fun start(act: Activity, igc: String, fileName: String, note: String) {
        if (!Gm.linked(act)) {
            Toast.makeText(act, R.string.gm_err_token_setup, Toast.LENGTH_LONG).show()
            return
        }
        val wait = wait(act, act.getString(R.string.gm_loading))
        Thread {
            val sites = Gm.sites(act)
            val craftsAll = Gm.crafts(act)
            val ff = Gm.firstFix(igc)
            // With no first fix in the track, near stays empty and the site field is left blank.
            val near = ff?.let { Gm.nearest(act, it.first, it.second) } ?: emptyList()
            act.runOnUiThread {
                wait.dismissQuiet()
                // When nothing at all loaded, Gm.me decides between an account error and an empty
                // form. That call runs on its own thread so the UI thread never blocks.
                if (craftsAll == null && sites.isEmpty() && near.isEmpty()) {
                    Thread { // nothing loaded: check the account before showing the form
                        val me = Gm.me(act)
                        act.runOnUiThread { if (!me.ok) fail(act, me) else form(act, igc, fileName, note, sites, craftsAll, near) }
                    }.start()
                } else form(act, igc, fileName, note, sites, craftsAll, near)
            }
        }.start()
    }

    private fun form(act: Activity, igc: String, fileName: String, note: String,
                     sites: List<Gm.Site>, crafts: Gm.Crafts?,
                     near: List<Gm.Site>) {
        val v = act.layoutInflater.inflate(R.layout.dialog_gm_send, null)
        val site = v.findViewById<AutoCompleteTextView>(R.id.gmSite)
        val craftSp = v.findViewById<Spinner>(R.id.gmCraft)
        val craftLbl = v.findViewById<TextView>(R.id.gmCraftLabel)
        val glider = v.findViewById<EditText>(R.id.gmGlider)
        val notes = v.findViewById<EditText>(R.id.gmNotes)
        val hidden = v.findViewById<CheckBox>(R.id.gmHidden)
        val coords = v.findViewById<CheckBox>(R.id.gmCoords)

        // Site: name autocomplete shown on click, prefilled with the site nearest
        // to the track's first fix.
        site.setAdapter(ArrayAdapter(act, android.R.layout.simple_list_item_1, sites.map { it.name }))
        site.setOnClickListener { site.showDropDown() }
        // Only the closest site is prefilled, and the user can overwrite it.
        if (near.isNotEmpty()) site.setText(near[0].name)

        // Craft: hidden when the account has exactly one craft; otherwise the
        // account's own crafts (if several) or all crafts.
        val accountNames = crafts?.mine ?: emptyList()
        // Example: mine = [a, b] and all = [(a,A), (b,B), (c,C)] gives shown = [(a,A), (b,B)]. If
        // mine is empty, shown is all of them. If mine has exactly one entry, shown is all of them
        // too, but showCraft hides it.
        val shown: List<Pair<String, String>> = when {
            accountNames.size > 1 -> crafts!!.all.filter { it.first in accountNames }
            crafts != null -> crafts.all
            else -> emptyList()
        }
        // When the spinner is hidden, no craft field is sent, not even the account's single craft.
        val showCraft = crafts != null && accountNames.size != 1 && shown.isNotEmpty()
        craftSp.visibility = if (showCraft) View.VISIBLE else View.GONE
        craftLbl.visibility = if (showCraft) View.VISIBLE else View.GONE
        if (showCraft) {
            craftSp.adapter = ArrayAdapter(act, android.R.layout.simple_spinner_dropdown_item, shown.map { it.second })
        }

        // The glider defaults to the last saved gliderType. The elvis operator turns a null result
        // into an empty string.
        glider.setText(act.getSharedPreferences("igc_prefs", Context.MODE_PRIVATE)
            .getString("gliderType", "") ?: "")
        notes.setText(note)

        val dlg = AlertDialog.Builder(act)
            .setTitle(R.string.gm_send_title).setView(v)
            .setPositiveButton(R.string.gm_send_btn, null)
            .setNegativeButton(R.string.trim_ui_cancel, null)
            .create()
        dlg.show()
        // The listener is attached after show because getButton has no button before then.
        // Overriding it this way stops the automatic dismiss, so a blank site keeps the dialog
        // open with an error.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val siteName = site.text.toString().trim()
            if (siteName.isBlank()) { site.error = act.getString(R.string.gm_site_required); return@setOnClickListener }
            val fields = HashMap<String, String>()
            fields["takeoffSite"] = siteName
            // The range check skips the craft when the spinner reports no valid selection, such as
            // -1.
            if (showCraft && craftSp.selectedItemPosition in shown.indices)
                fields["craft"] = shown[craftSp.selectedItemPosition].first
            glider.text.toString().trim().takeIf { it.isNotBlank() }?.let { fields["glider"] = it }
            notes.text.toString().trim().takeIf { it.isNotBlank() }?.let { fields["notes"] = it }
            // The two checkboxes are sent only when ticked, and only as the string "true".
            if (hidden.isChecked) fields["isHidden"] = "true"
            if (coords.isChecked) fields["useTrackCoords"] = "true"
            // Ship the kept live session if still on file.
            act.getSharedPreferences("igc_prefs", Context.MODE_PRIVATE)
                .getString("live_sid_" + fileName, null)?.let { fields["liveSessionId"] = it }
            // The form closes before the upload starts. From here on, results come only through
            // send's dialogs or toasts.
            dlg.dismiss()
            send(act, igc, fileName, fields)
        }
    }

    private fun send(act: Activity, igc: String, fileName: String, fields: Map<String, String>) {
        val wait = wait(act, act.getString(R.string.gm_sending))
        Thread {
            val r = Gm.upload(act, igc, fileName, fields)
            act.runOnUiThread {
                wait.dismissQuiet()
                when {
                    // Any ok result counts as success, as well as 201. Clearing the live session
                    // id keeps a later upload of the same file from sending it again.
                    r.code == 201 || r.ok -> {
                        act.getSharedPreferences("igc_prefs", Context.MODE_PRIVATE)
                            .edit().remove("live_sid_" + fileName).apply()
                        done(act, r)
                    }
                    // A 409 goes to the duplicate prompt with the same fields, so they can be
                    // resent unchanged apart from force.
                    r.code == 409 -> duplicate(act, igc, fileName, fields, r)
                    else -> fail(act, r)
                }
            }
        }.start()
    }

    private fun done(act: Activity, r: Gm.Res) {
        val url = r.body?.optString("url") ?: ""
        val b = AlertDialog.Builder(act).setTitle(R.string.gm_sent).setMessage(R.string.gm_sent_msg)
        if (url.isNotBlank()) b.setPositiveButton(R.string.gm_open) { _, _ -> open(act, url) }
        b.setNegativeButton(android.R.string.ok, null).show()
    }

    private fun duplicate(act: Activity, igc: String, fileName: String, fields: Map<String, String>, r: Gm.Res) {
        // The link to the already uploaded flight is read from the nested "existing" object. If it
        // is missing, the open button is not offered.
        val url = r.body?.optJSONObject("existing")?.optString("url") ?: ""
        // Force resends a copy of the fields with force=true, leaving the original map untouched.
        // The resend goes through send again, so its result is routed the same way.
        val b = AlertDialog.Builder(act).setTitle(R.string.gm_dup_title)
            .setMessage(r.message.ifBlank { act.getString(R.string.gm_dup_msg) })
            .setNeutralButton(R.string.gm_force) { _, _ ->
                send(act, igc, fileName, HashMap(fields).apply { put("force", "true") })
            }
            .setNegativeButton(R.string.trim_ui_cancel, null)
        if (url.isNotBlank()) b.setPositiveButton(R.string.gm_open) { _, _ -> open(act, url) }
        b.show()
    }

    private fun fail(act: Activity, r: Gm.Res) {
        // Code 0 is treated as a network failure, and known HTTP codes map to fixed messages. For
        // 403 and for other codes, a server message wins when it is not blank.
        val msg = when {
            r.code == 0 -> act.getString(R.string.gm_err_net)
            r.code == 401 -> act.getString(R.string.gm_err_token)
            r.code == 403 -> r.message.ifBlank { act.getString(R.string.gm_err_forbidden) }
            r.code == 413 -> act.getString(R.string.gm_err_large)
            r.code == 415 -> act.getString(R.string.gm_err_format)
            // For 422, the first entry of the "fields" object is toasted and the method returns,
            // skipping the generic toast. Example: {"fields":{"takeoffSite":"unknown"}} shows
            // "unknown".
            r.code == 422 -> {
                val f = r.body?.optJSONObject("fields")
                val firstKey = f?.keys()?.let { if (it.hasNext()) it.next() else null }
                val m = if (f != null && firstKey != null) f.optString(firstKey) else null
                if (!m.isNullOrBlank()) { Toast.makeText(act, m, Toast.LENGTH_LONG).show(); return }
                r.message.ifBlank { act.getString(R.string.gm_err_generic) }
            }
            else -> r.message.ifBlank { act.getString(R.string.gm_err_generic) }
        }
        Toast.makeText(act, msg, Toast.LENGTH_LONG).show()
    }

    private fun open(act: Activity, url: String) {
        // Failures to open the link, such as no app able to handle it, are ignored silently.
        try { act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
    }

    /**
     * The progress dialog cannot be cancelled, so the caller must dismiss it itself. Here that
     * always happens on the UI thread once the worker finishes.
     */
    private fun wait(act: Activity, msg: String): AlertDialog {
        val d = act.resources.displayMetrics.density
        val row = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(d, 24), dp(d, 22), dp(d, 24), dp(d, 22))
            addView(ProgressBar(act).apply { layoutParams = LinearLayout.LayoutParams(dp(d, 28), dp(d, 28)) })
            addView(TextView(act).apply { text = msg; textSize = 16f; setPadding(dp(d, 18), 0, 0, 0) })
        }
        return AlertDialog.Builder(act).setView(row).setCancelable(false).create().apply { show() }
    }

    /**
     * Dismiss errors are swallowed, for example when the activity's window is already gone by the
     * time the worker returns.
     */
    private fun AlertDialog.dismissQuiet() { try { dismiss() } catch (_: Exception) {} }
    /**
     * The result is truncated, not rounded. At density 2.75, 22 becomes 60.5 and then 60 pixels.
     */
    private fun dp(d: Float, x: Int): Int = (x * d).toInt()
}
