/*
 * Packs the version view, package info, version code and Pro button into a no-argument function
 * that calls SettingsActivity.refreshPro with them when invoked.
 */
package it.nwp.igclogger

import android.content.pm.PackageInfo
import android.widget.Button
import android.widget.TextView

/** Richiama refreshPro sui widget di versione e Pro. */
internal class SettingsActivityProRefreshLambda(private val activity: SettingsActivity, private val tvVersion: TextView, private val info: PackageInfo, private val code: Long, private val btnPro: Button) :
    Function0<Unit> {
  override fun invoke() {
    SettingsActivity.refreshPro(
    activity, tvVersion, info, code, btnPro)
  }
}
