/*
 * Keeps the stored Gm token in step with its text field. After each edit the trimmed text is
 * compared with the stored token. Only a real change writes it, clears the handle and repaints the
 * state view.
 */
package it.nwp.igclogger

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

/** Salva il token Gm solo se cambiato, azzera l'handle e ridisegna lo stato. */
internal class SettingsActivityGmTokenWatcher(private val et: EditText, private val activity: SettingsActivity, private val st: TextView) :
    TextWatcher {
  override fun afterTextChanged(s: Editable?) {
    val t: String = this.et.text.toString().trim()
    if (t != Gm.token(this.activity)) {
      Gm.setToken(this.activity, t)
      Gm.setHandle(this.activity, "")
      SettingsActivity.setupGmPaint(this.activity, this.st)
    }
  }

  override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
  override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
}
