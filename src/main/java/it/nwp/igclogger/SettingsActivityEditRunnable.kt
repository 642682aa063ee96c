package it.nwp.igclogger

import android.widget.EditText
import android.widget.TextView

/** Runnable che passa i due campi di testo, l'esito della verifica e la TextView a SettingsActivity. */
internal class SettingsActivityEditRunnable(private val etBase: EditText, private val etToken: EditText, private val activity: SettingsActivity, private val result: Gm.Res, private val tvState: TextView) :
    Runnable {
  /**
   * Posted to the UI thread once the check has returned, so runEdit gets its finished result.
   */
  override fun run() {
    SettingsActivity.runEdit(
    etBase, etToken, activity, result, tvState)
  }
}
