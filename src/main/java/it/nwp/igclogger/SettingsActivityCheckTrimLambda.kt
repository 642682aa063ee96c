package it.nwp.igclogger

import android.widget.CheckBox

/** Rimette la spunta al CheckBox del trim. */
internal class SettingsActivityCheckTrimLambda(private val cbTrim: CheckBox) : Function0<Unit> {
  /**
   * Setting isChecked also fires any change listener attached to the CheckBox.
   */
  override fun invoke() {
    cbTrim.isChecked = true
  }
}
