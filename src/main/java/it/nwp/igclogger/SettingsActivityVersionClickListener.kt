/*
 * Forwards a tap on the version row to SettingsActivity.onVersionClick. It passes the tapped view
 * plus the version view, package info, version code and Pro button captured at construction.
 */
package it.nwp.igclogger

import android.content.pm.PackageInfo
import android.view.View
import android.widget.Button
import android.widget.TextView

/** Tocco sulla riga della versione: delega a SettingsActivity. */
internal class SettingsActivityVersionClickListener(private val activity: SettingsActivity, private val tvVersion: TextView, private val info: PackageInfo, private val code: Long, private val btnPro: Button) :
    View.OnClickListener {
  override fun onClick(view: View) {
    SettingsActivity.onVersionClick(
    activity, tvVersion, info, code, btnPro, view)
  }
}
