/*
 * Applies the saved night mode when the process starts, reading "theme" from the "igc_prefs"
 * preferences; a missing or unknown value follows the system setting.
 */
package it.nwp.igclogger

import android.app.Application
import android.content.Context

import androidx.appcompat.app.AppCompatDelegate

class App : Application() {
  override fun onCreate() {
    super.onCreate()
    applyTheme(this)
  }
  companion object {
    /** Applica il tema scelto ("system"/"light"/"dark"). */
    fun applyTheme(ctx: Context) {
      val mode = ctx.getSharedPreferences("igc_prefs", Context.MODE_PRIVATE)
        .getString("theme", "system")
      AppCompatDelegate.setDefaultNightMode(when (mode) {
        "light" -> AppCompatDelegate.MODE_NIGHT_NO
        "dark"  -> AppCompatDelegate.MODE_NIGHT_YES
        else    -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
      })
    }
  }
}
