/*
 * Ties every settings field to one save. Whichever field this watcher is attached to,
 * afterTextChanged hands all twenty-four captured widgets to SettingsActivity.saveAll, so the
 * stored settings come from the whole form and not just the edited field.
 */
package it.nwp.igclogger

import android.content.SharedPreferences
import android.text.Editable
import android.text.TextWatcher
import android.widget.CheckBox
import android.widget.EditText

/** Salva tutte le impostazioni a ogni modifica del testo. */
internal class SettingsActivitySaveAllWatcher(private val sp: SharedPreferences, private val pilot: EditText, private val gType: EditText, private val gId: EditText, private val cId: EditText, private val cClass: EditText, private val man: EditText, private val lId: EditText, private val gAcc: EditText, private val cbTrim: CheckBox, private val trimPre: EditText, private val trimPost: EditText, private val trimToKmh: EditText, private val trimToHold: EditText, private val trimLandHold: EditText, private val trimClimb: EditText, private val trimDist: EditText, private val trimDeltaZ: EditText, private val trimAltBand: EditText, private val cbVario: CheckBox, private val cbVarioIdle: CheckBox, private val varioRise: EditText, private val varioSink: EditText, private val varioDelay: EditText, private val varioVol: EditText) :
    TextWatcher {
  /**
   * The Editable is ignored and each widget's current content goes to saveAll, so one instance can
   * serve any number of fields.
   */
  override fun afterTextChanged(s: Editable?) {
    // Checkbox states are passed as they stand when a text edit fires, since a TextWatcher reports
    // only text changes.
    SettingsActivity.saveAll(this.sp, this.pilot, this.gType, this.gId, this.cId,
        this.cClass, this.man, this.lId, this.gAcc, this.cbTrim,
        this.trimPre, this.trimPost, this.trimToKmh, this.trimToHold,
        this.trimLandHold, this.trimClimb, this.trimDist, this.trimDeltaZ,
        this.trimAltBand, this.cbVario, this.cbVarioIdle, this.varioRise,
        this.varioSink, this.varioDelay, this.varioVol)
  }
  /**
   * Only afterTextChanged acts; TextWatcher requires these two callbacks, so they stay empty.
   */
  override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
  override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
}
