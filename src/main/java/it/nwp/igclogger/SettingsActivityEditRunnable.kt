package it.nwp.igclogger

import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Runnable che passa i due campi di testo, il riferimento e la TextView a SettingsActivity. */
internal class SettingsActivityEditRunnable(private val textOne: EditText, private val textTwo: EditText, private val activity: SettingsActivity, private val ref: Ref.ObjectRef<Any?>, private val view: TextView) :
    Runnable {
  /**
   * Holds no state of its own: each run hands runEdit the same captured objects, so runEdit sees
   * whatever ref holds at that moment.
   */
  override fun run() {
    SettingsActivity.runEdit(
    textOne, textTwo, activity, ref, view)
  }
}
