package it.nwp.igclogger

import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

/** Alla comparsa del dialog delega a SettingsActivity con dialog, campo di testo e callback. */
internal class SettingsActivityDialogShowListener(private val dialog: AlertDialog, private val text: EditText, private val activity: SettingsActivity, private val host: SettingsActivity, private val function: () -> Unit) :
    DialogInterface.OnShowListener {
  /**
   * Called every time the dialog is shown, not only the first time, so onDialogShown may run more
   * than once.
   */
  override fun onShow(di: DialogInterface) {
    SettingsActivity.onDialogShown(
    dialog, text, activity, host, function, di)
  }
}
