package it.nwp.igclogger

import android.content.SharedPreferences
import android.text.Editable
import android.text.TextWatcher

/** Salva l'URL base di override, senza spazi e senza '/' finali (vuoto se manca il testo). */
internal class SettingsActivityBaseUrlWatcher(private val spDbg: SharedPreferences) :
    TextWatcher {
  override fun afterTextChanged(s: Editable?) {
    // Saved on every edit, not when leaving the field. Example: " a/b// " is saved as "a/b", and
    // whitespace-only text is saved as "".
    this.spDbg.edit().putString("live_base_override",
        s?.toString()?.trim()?.trimEnd('/') ?: "").apply()
  }

  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int,
                                 after: Int) {}
  override fun onTextChanged(s: CharSequence?, start: Int, before: Int,
                             count: Int) {}
}
