/*
 * Saves the typed track trail length, clamped to 100–5000 m, under track_trail_m after each edit.
 */
package it.nwp.igclogger

import android.content.SharedPreferences
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/** Salva la lunghezza della scia della traccia, limitata a 100–5000 m. */
internal class SettingsActivityTrackTrailWatcher(private val et: EditText, private val sp: SharedPreferences) :
    TextWatcher {
  override fun afterTextChanged(s: Editable?) {
    // Non-numeric text, such as an empty field, saves nothing. Typing 50 stores 100 and 9000
    // stores 5000, while the field keeps the typed text.
    this.et.text.toString().toIntOrNull()?.let { v ->
      val m: Int = v.coerceIn(100..5000)
      this.sp.edit().putInt("track_trail_m", m).apply()
    }
  }

  override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
  override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
}
