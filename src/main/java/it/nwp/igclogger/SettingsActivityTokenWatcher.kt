package it.nwp.igclogger

import android.content.SharedPreferences
import android.text.Editable
import android.text.TextWatcher

/** Salva il token di override senza spazi (vuoto se manca il testo). */
internal class SettingsActivityTokenWatcher(private val spDbg: SharedPreferences) :
    TextWatcher {
  override fun afterTextChanged(s: Editable?) {
    // Saved on every keystroke. Only leading and trailing whitespace is dropped; inner spaces are
    // kept.
    this.spDbg.edit().putString("live_token_override",
        s?.toString()?.trim() ?: "").apply()
  }

  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
  override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
